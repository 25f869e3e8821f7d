package app.branevo.backup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Opens uploads only after Android grants original media access. */
final class OriginalFiles {
    /**
     * A separate type so callers can tell a missing permission apart from a file that cannot be
     * read.
     */
    static final class AccessRequired extends IOException {
        AccessRequired() {
            super("Allow original access to continue backup.");
        }
    }

    static final class Unavailable extends IOException {
        Unavailable(String message) {
            super(message);
        }

        Unavailable(String message, Throwable cause) {
            super(message, cause);
        }
    }

    static boolean allowed(Context context) {
        return Build.VERSION.SDK_INT < 29
                || context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void requireAccess(Context context) throws AccessRequired {
        if (!allowed(context)) throw new AccessRequired();
    }

    /** Opens the phone's unmodified media file for this source row, without recompression. */
    static InputStream open(Context context, String value) throws IOException {
        requireAccess(context);
        Uri uri = Uri.parse(value);
        // Rejects any URI that is not a content URI under the "media" authority before the
        // resolver is called.
        if (!"content".equals(uri.getScheme()) || !"media".equals(uri.getAuthority())) {
            throw new Unavailable("This file is not available from the phone’s media library.");
        }
        // setRequireOriginal asks MediaStore not to redact metadata such as location, which needs
        // ACCESS_MEDIA_LOCATION.
        if (Build.VERSION.SDK_INT >= 29) uri = MediaStore.setRequireOriginal(uri);
        try {
            InputStream input;
            if (Build.VERSION.SDK_INT >= 31) {
                Bundle options = new Bundle();
                // On API 31+ this declines automatic transcoding, so the stored bytes are read.
                options.putBoolean(MediaStore.EXTRA_ACCEPT_ORIGINAL_MEDIA_FORMAT, true);
                AssetFileDescriptor descriptor = context.getContentResolver()
                        .openTypedAssetFileDescriptor(uri, "*/*", options);
                if (descriptor == null) throw new Unavailable("Original file is unavailable on this phone.");
                // If creating the stream fails, the descriptor is closed here because no stream
                // exists to own it.
                try {
                    input = descriptor.createInputStream();
                } catch (IOException | RuntimeException e) {
                    descriptor.close();
                    throw e;
                }
            } else {
                input = context.getContentResolver().openInputStream(uri);
            }
            if (input == null) throw new Unavailable("Original file is unavailable on this phone.");
            return input;
        } catch (SecurityException | UnsupportedOperationException | FileNotFoundException e) {
            // Access is checked again first, so a revoked permission surfaces as AccessRequired
            // rather than a generic Unavailable.
            requireAccess(context);
            throw new Unavailable("Original file is unavailable. Check photo and video access and retry.", e);
        }
    }
}
