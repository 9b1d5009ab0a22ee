package lib.database;

/**
 * Turns the user and password given to a connection into the ones that log in. Without one, the
 * values log in as they are given.
 */
public interface VeSDatabasePassword {
    /**
     * A user and the password that logs it in.
     */
    class VBIDatabaseUserPassword {
        public final String is_user, is_password;

        public VBIDatabaseUserPassword(String as_user, String as_password) {
            is_user = as_user;
            is_password = as_password;
        }
    }

    VBIDatabaseUserPassword UserPasswordFormat(String as_user, String as_password);
}
