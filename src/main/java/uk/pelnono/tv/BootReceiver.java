package uk.pelnono.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Opens the app once the TV has started, when Settings › Start-up asks for it (launch_on_boot). */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || !context.getSharedPreferences("standalone", Context.MODE_PRIVATE).getBoolean("launch_on_boot", false)) {
            return;
        }
        context.startActivity(new Intent(context, StandaloneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
