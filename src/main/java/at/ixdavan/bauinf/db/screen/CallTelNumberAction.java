package at.ixdavan.bauinf.db.screen;

import java.util.regex.Pattern;

public class CallTelNumberAction extends ElementAction {

    /**
     * The whole string must match: "tel:" followed by at least one digit or space, e.g. "tel:0316
     * 873" passes, "tel:+43" fails.
     */
    public static final Pattern ACCEPTED_TEL_NR_PATTERN =
            Pattern.compile("(^tel:[0-9 ]+)",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    @Override
    public Type getType() {
        return Type.CALL_TEL_NUMBER;
    }

    /**
     * Constructor, creates an action with an empty parameter String and unresolved linked item assignments.
     * This CTOR is required by the {@link ElementAction} class invocation mechanism, but it should not be used by
     * application classes.
     */
    protected CallTelNumberAction() {
    }

    /**
     * Constructor, creates an instance with the given parameter String; no linked items are assigned.
     *
     * @param telUrl the Url that should be called
     * @throws IllegalArgumentException should the passed query String not match the required format
     */
    public CallTelNumberAction(String telUrl) {
        // Validation happens here, so an invalid number throws before the instance is used.
        setMailUrl(telUrl);
    }

    /**
     * @return the Url that should be called
     */
    public String getTelUrl() {
        return super.getParameters();
    }

    public void setMailUrl(String telUrl) {
        // A null URL makes the matcher throw NullPointerException instead of
        // IllegalArgumentException.
        if (!isAcceptedUrl(telUrl)) {
            throw new IllegalArgumentException(
                    "the given URL is not a valid tel URL: '" + telUrl + "'"
                );
        }

        super.setParameters(telUrl);
    }

    public static boolean isAcceptedUrl(String telUrl) {
        // matches() anchors both ends, so trailing text such as "tel:1x" is rejected.
        return ACCEPTED_TEL_NR_PATTERN.matcher(telUrl).matches();
    }


    public static void main(String[] args) {
        // Constructs and discards one instance; "tel:1" passes the pattern.
        new CallTelNumberAction("tel:1");
    }
}
