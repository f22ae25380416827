// Stand-in for Jenkins: a secret text, such as a credential's password.
package hudson.util;

public final class Secret {

    private final String value;

    public Secret(String value) {
        this.value = value;
    }

    public String getPlainText() {
        return value;
    }
}
