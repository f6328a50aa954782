package base.signup;

/**
 * A row of the local users table, written when a sign-up is verified.
 */
public class UserModel {

    /** The name of the last user whose sign-in matched a local row. */
    private static String userName = "";

    private String name;
    private String email;
    private String mobileno;
    private String ip;

    /**
     * The values are kept as given, with no checks for null or format.
     */
    public UserModel(String name, String email, String mobileno, String ip) {
        this.name = name;
        this.email = email;
        this.mobileno = mobileno;
        this.ip = ip;
    }

    public static String getUserName() {
        return userName;
    }

    /**
     * This is static, so there is one value for the whole process. It is not stored, and after a
     * restart it is "" again.
     */
    public static void setUserName(String name) {
        userName = name;
    }

    public String getname() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getmobileno() {
        return mobileno;
    }

    public String getip() {
        return ip;
    }
}
