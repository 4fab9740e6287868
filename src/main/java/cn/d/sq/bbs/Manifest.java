/*
 * Keeps the names of the account-picker permissions and their permission group as string
 * constants, so code can refer to them by field instead of repeating the literals.
 */
package cn.d.sq.bbs;

public final class Manifest {
    public static final class permission {
        public static final String AUTHENTICATE_ACCOUNTS="cn.d.oauth.picker.permission.AUTHENTICATE_ACCOUNTS";
        public static final String MANAGE_ACCOUNTS="cn.d.oauth.picker.permission.MANAGE_ACCOUNTS";
        public static final String USE_CREDENTIALS="cn.d.oauth.picker.permission.USE_CREDENTIALS";
    }
    public static final class permission_group {
        public static final String ACCOUNTS="cn.d.oauth.picker.permission.group.ACCOUNTS";
    }
}
