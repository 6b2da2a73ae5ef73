/*
 * Plain mutable holder for maximum width, maximum height and a scale factor.
 */
package app.download;

public class DownloadSettings {
    public int maxWidth  = 600;
    public int maxHeight = 800;
    public float scale   = 1.5f;
}
