package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a GitHub release's markdown body, which is written as a change log, into something a person
 * reads off a television: no heading sigils, no raw markdown braces leaking through, no
 * contributor-attribution clauses. Pure string work, no views.
 */
final class ReleaseNotes {
  private static final Pattern HEADING = Pattern.compile("^#{1,6}\\s+(.*?)\\s*#*\\s*$");
  private static final Pattern BULLET = Pattern.compile("^\\s*(?:[*+-]|\\d+[.)])\\s+(.*)$");
  private static final Pattern RULE = Pattern.compile("^\\s*(?:[-*_]\\s*){3,}$");
  private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
  private static final Pattern TAG = Pattern.compile("</?[a-zA-Z][^>]*>");
  private static final Pattern IMAGE = Pattern.compile("!\\[[^\\]]*\\]\\([^)]*\\)");
  private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)\\]\\([^)]*\\)");
  private static final Pattern CREDIT =
      Pattern.compile(
          "\\s+(?:by\\s+@[\\w-]+(?:\\[bot\\])?\\s+)?in\\s+(?:https://github\\.com/\\S+/pull/\\d+|#\\d+)\\s*$");
  private static final Pattern PR_NUMBER = Pattern.compile("\\s*\\((?:#\\d+(?:,\\s*)?)+\\)\\s*$");
  private static final Pattern URL = Pattern.compile("<?https?://\\S+>?");
  private static final Pattern EMPHASIS = Pattern.compile("(\\*\\*|__|~~|`)");
  private static final Pattern SINGLE =
      Pattern.compile("(?<![\\w*])[*_](?=\\S)(.+?)(?<=\\S)[*_](?![\\w*])");

  /** The visible mark put before each bullet item. */
  static final String BULLET_MARK = "• ";

  /** A character budget for presented notes. */
  static final int MAX_CHARS = 2400;

  /** A line budget for presented notes. */
  static final int MAX_LINES = 48;

  private ReleaseNotes() {}

  /**
   * Reduces release markdown to plain prose: emphasis and link syntax stripped to their words,
   * "What's Changed" contributor clauses and pull-request numbers dropped, install instructions and
   * the contributor list dropped outright, and empty results for anything with no real content to
   * show. Input with no usable line comes back empty.
   */
  static String plain(String markdown) {
    if (markdown == null) return "";
    // Comments are removed before the text is split, so one spanning several lines goes whole.
    String source = COMMENT.matcher(markdown.replace("\r\n", "\n").replace('\r', '\n')).replaceAll("");
    List<String> out = new ArrayList<>();
    boolean skipping = false;
    boolean folding = false;
    // The -1 limit keeps trailing empty lines, which act as paragraph breaks.
    for (String raw : source.split("\n", -1)) {
      String line = raw.trim();
      if (line.startsWith("**Full Changelog**") || line.startsWith("Full Changelog:")
          || (RULE.matcher(line).matches() && !BULLET.matcher(line).matches())) continue;
      Matcher heading = HEADING.matcher(line);
      if (heading.matches()) {
        String title = inline(heading.group(1));
        String key = title.toLowerCase(Locale.ROOT).replace('’', '\'');
        // Skipping lasts until a heading that is not install or new contributors.
        skipping = key.startsWith("new contributors") || key.startsWith("install");
        // "What's changed", "What's new" and empty headings are left out without skipping what
        // follows them. The curly apostrophe is folded first so both spellings match.
        if (!skipping && !key.startsWith("what's changed") && !key.startsWith("what's new")
            && !key.isEmpty()) {
          blank(out);
          out.add(title);
          folding = false;
        }
        continue;
      }
      if (skipping) continue;
      if (line.isEmpty()) {
        blank(out);
        folding = false;
        continue;
      }
      Matcher bullet = BULLET.matcher(raw);
      if (bullet.matches()) {
        String item = CREDIT.matcher(bullet.group(1)).replaceAll("");
        item = inline(item);
        // Runs after inline so trailing numbers like "(#12, #13)" are bare by then.
        item = PR_NUMBER.matcher(item).replaceAll("").trim();
        if (!item.isEmpty()) out.add(BULLET_MARK + item);
        folding = false;
        continue;
      }
      String text = inline(line.replaceFirst("^>\\s*", ""));
      if (text.isEmpty()) continue;
      if (folding) {
        // Consecutive prose lines join into one, as markdown reflows soft line breaks.
        out.set(out.size() - 1, out.get(out.size() - 1) + " " + text);
      } else {
        out.add(text);
      }
      // Two trailing spaces are markdown's own hard break: it asks for a line, so honour it.
      folding = !raw.endsWith("  ");
    }
    while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
    while (!out.isEmpty() && out.get(0).isEmpty()) out.remove(0);
    return String.join("\n", out);
  }

  /**
   * Keeps whole lines while they fit within maxChars and maxLines, ending with an ellipsis line when
   * something was cut; a first line that does not fit on its own is truncated with an ellipsis.
   */
  static String cap(String body, int maxChars, int maxLines) {
    if (body == null || body.isEmpty()) return "";
    StringBuilder out = new StringBuilder();
    int lines = 0;
    for (String line : body.split("\n", -1)) {
      // The +1 counts the newline. With maxChars 10, lines "abcde" and "fghij" give 6, then 11, so
      // the second line is cut.
      int next = out.length() + line.length() + 1;
      if (lines >= maxLines || next > maxChars) {
        if (out.length() == 0) {
          // A first line that is too long keeps maxChars - 1 characters plus the ellipsis.
          return line.substring(0, Math.max(0, maxChars - 1)).trim() + "…";
        }
        return out.toString().replaceAll("\\s+$", "") + "\n…";
      }
      if (lines++ > 0) out.append('\n');
      out.append(line);
    }
    return out.toString();
  }

  private static void blank(List<String> out) {
    // Never starts the list with a blank and never adds two blanks in a row.
    if (!out.isEmpty() && !out.get(out.size() - 1).isEmpty()) out.add("");
  }

  private static String inline(String text) {
    // Images go before links, since image syntax contains link syntax. Tags go before bare URLs so
    // autolinks in angle brackets lose their brackets. Entities are decoded last, so decoded angle
    // brackets are never taken for tags.
    String out = IMAGE.matcher(text).replaceAll("");
    out = LINK.matcher(out).replaceAll("$1");
    out = TAG.matcher(out).replaceAll("");
    out = URL.matcher(out).replaceAll("");
    out = EMPHASIS.matcher(out).replaceAll("");
    out = SINGLE.matcher(out).replaceAll("$1");
    return out.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
        .replaceAll("\\s+", " ").trim();
  }
}
