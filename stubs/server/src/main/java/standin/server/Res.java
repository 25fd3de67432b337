// Stand-in server: an answer that is not plain JSON with status 200 (other status, bytes, a file, a redirect).
package standin.server;

import java.io.File;
import java.nio.charset.StandardCharsets;

final class Res {

    final int mStatus;
    final String mContentType;
    final byte[] mBytes;
    final File mFile;
    final String mLocation;

    private Res(int status, String contentType, byte[] bytes, File file, String location) {
        mStatus = status;
        mContentType = contentType;
        mBytes = bytes;
        mFile = file;
        mLocation = location;
    }

    static Res json(int status, Object json) {
        return new Res(status, "application/json; charset=utf-8",
                json.toString().getBytes(StandardCharsets.UTF_8), null, null);
    }

    static Res bytes(String contentType, byte[] bytes) {
        return new Res(200, contentType, bytes, null, null);
    }

    static Res file(String contentType, File file) {
        return new Res(200, contentType, null, file, null);
    }

    static Res redirect(String location) {
        return new Res(302, null, null, null, location);
    }

    static Res empty(int status) {
        return new Res(status, null, null, null, null);
    }
}
