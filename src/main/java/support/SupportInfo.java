/*
 * A shared array of recipient addresses used for feedback e-mails.
 */
package support;

/**
 * Where feedback e-mails go.
 */
public class SupportInfo {

    public static final String[] EMAIL_ADDRESSES = {"support@appmaker.example"};
}
