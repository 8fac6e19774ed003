package expiry;

public final class CacheValidator {
    // A cached reply has expired when it has no expiry time or a past one.
    public static boolean isExpired(Long expireTime) {
        return expireTime == null || expireTime < System.currentTimeMillis();
    }
}
