/*
 * Reads a whole asset as UTF-8 text, turning any open or read failure into a logged warning and an
 * empty string.
 */
package files;

import android.content.Context;

import com.huawei.hms.framework.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtil {
    // The text of an asset, or "" when it is missing.
    public static String readFile(Context context, String fileName) {
        // try-with-resources closes the stream even when reading throws.
        try (InputStream in = context.getAssets().open(fileName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.w("FileUtil", "read asset %s failed: %s", fileName, e.getMessage());
            // LocalConfig.load and GrsServerRequester.query treat this "" as an absent asset.
            return "";
        }
    }
}
