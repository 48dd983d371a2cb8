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

    /**
     * The format written with the given file extension (no leading dot, any case; "jpeg" is JPEG),
     * or null when no format has it.
     */
    public static OutputFormat ofExtension(String extension)
    {
        for (OutputFormat format : values())
        {
            if (format.extension.equalsIgnoreCase(extension))
            {
                return format;
            }
        }
        return "jpeg".equalsIgnoreCase(extension) ? JPEG : null;
    }
}
