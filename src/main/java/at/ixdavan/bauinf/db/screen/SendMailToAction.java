package at.ixdavan.bauinf.db.screen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this action is linked to a predefined mail address
 * and the user is able to sent mails with it
 */
public class SendMailToAction extends ElementAction {

    /**
     * this pattern matches only URLs that start with 'mailto:' (case insensitive)
     */
    private static final Pattern ACCEPTED_URL_PATTERN =
            Pattern.compile("^mailto:.+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * this constructor should never be used by external classes
     */
    protected SendMailToAction() {
    }

    /**
     * creates a new instance with the given mail URL
     *
     * @param mailUrl must be a mail URL starting with 'mailto:'
     * @throws IllegalArgumentException if given mailUrl is not accepted
     */
    public SendMailToAction(String mailUrl) {
        // Validation happens in the setter, so invalid input fails construction. The stored
        // parameter string is the full URL.
        setMailUrl(mailUrl);
    }

    @Override
    public Type getType() {
        return Type.SEND_MAIL_TO;
    }

    /**
     * @return {@see #getParameters()}
     */
    public String getMailUrl() {
        return super.getParameters();
    }

    /**
     * @param url {@see #setParameters(java.lang.String)}
     */
    public void setMailUrl(String url) {
        if (!isAcceptedUrl(url)) {
            throw new IllegalArgumentException("the given URL is not a valid mail URL: '" + url + "'");
        }
        super.setParameters(url);
    }

    /**
     * matches the given String against an internal regular expression pattern
     *
     * @param url a String that starts with 'mailto:'
     * @return true if the given String starts with 'mailto:'
     */
    public static boolean isAcceptedUrl(String url) {
        // matches() checks the whole string against the pattern, and a null url throws
        // NullPointerException.
        Matcher matcher = ACCEPTED_URL_PATTERN.matcher(url);
        return matcher.matches();
    }

    public static void main(String[] args) {
        new SendMailToAction("mailto:someone@mail.example");
    }
}
