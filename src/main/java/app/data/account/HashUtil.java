/*
 * Builds lowercase hex MD5 digests. One is a time-bucketed token made from a timestamp prefix plus
 * a fixed suffix; the other hashes strings joined in brackets.
 */
package app.data.account;

public class HashUtil {
    public static String generateToken() {
        long timestamp = System.currentTimeMillis();
        String timestampStr = String.valueOf(timestamp);
        // Takes the first six digits of the 13-digit millisecond time, e.g. 1700000000000 gives
        // "170000". The token therefore stays the same for 10,000,000 ms (about 2.8 hours) and
        // changes at each bucket boundary.
        String prefix = timestampStr.substring(0, 6);
        String suffix = "SALT_PLACEHOLDER";
        String token = prefix + suffix;
        return md5(token);
    }

    public static String joinAndHash(String[] strings) {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (String s : strings) {
            // For {"a","b"} this builds "[a][b][", and the trailing "[" is removed below to give
            // "[a][b]". An empty array leaves "[", so "" is hashed.
            builder.append(s).append("][");
        }
        // Remove the last character
        builder.deleteCharAt(builder.length() - 1);
        return md5(builder.toString());
    }

    public static String md5(String input) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            byte[] messageDigest = md.digest(input.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // %02x prints each signed byte as two unsigned hex digits, so a 16-byte digest
                // gives 32 characters.
                hexString.append(String.format("%02x", aMessageDigest));
            }
            return hexString.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }
}
