package at.ixdavan.bauinf.db.screen;

import java.util.regex.Pattern;

public class OpenHttpUrlAction extends ElementAction {

    private static final Pattern ACCEPTED_URL_PATTERN =
            Pattern.compile("^https?://.+",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);


    /**
     * Constructor, creates an action with an empty parameter String and unresolved linked item assignments.
     * This CTOR is required by the {@link ElementAction} class invocation mechanism, but it should not be used by
     * application classes.
     */
    protected OpenHttpUrlAction() {
    }

    /**
     * Constructor, creates an instance with the given parameter String; no linked items are assigned.
     *
     * @param url the Url that should be opened
     * @throws IllegalArgumentException should the passed query String not match the required format
     */
    public OpenHttpUrlAction(String url) {
        setUrl(url);
    }

    public static boolean isAcceptedUrl(String url) {
        return ACCEPTED_URL_PATTERN.matcher(url).matches();
    }

    @Override
    public Type getType() {
        return Type.OPEN_HTTP_URL;
    }
    /**
     * @return the Url that should be opened
     */
    public String getUrl() {
        return super.getParameters();
    }

    public void setUrl(String url) {
        // Rejects bad URLs before storing; a null URL throws NullPointerException from the
        // matcher.
        if (!isAcceptedUrl(url)) {
            throw new IllegalArgumentException(
                    "the given URL is not a valid http(s) URL: '" + url + "'"
            );
        }

        super.setParameters(url);
    }
}
