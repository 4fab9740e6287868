/*
 * Interface for the image and attachment spans that UbbScanHandler stores per Uri.
 */
package cn.d.sq.bbs.ubb;

import android.net.Uri;

public interface UbbSpannable {
    
    public Uri getUri();
    public String toUbb();
    public void destroy();
    public void replace(String newUriString, String ubbFormat);
}
