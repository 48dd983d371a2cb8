package net.milenix;

/**
 * Each constant pairs a display name, an extension written without a leading dot, and a MIME type.
 */
public enum OutputFormat
{
    WEBP("WebP", "webp", "image/webp"),
    
    JPEG("JPEG", "jpg", "image/jpeg");
    
    private final String displayName;
    private final String extension;
    private final String mimeType;
    
    private OutputFormat(String displayName, String extension, String mimeType)
    {
        this.displayName = displayName;
        this.extension = extension;
        this.mimeType = mimeType;
    }
    
    /**
     * UI lists show the display name, while JSON stores name().
     */
    @Override
    public String toString()
    {
        return displayName;
    }
    
    public String getExtension()
    {
        return extension;
    }
    
    public String getMimeType()
    {
        return mimeType;
    }
}
