/*
 * Static helpers that detect and strip a wrapper around font bytes. Detection is delegated to
 * MacResources and PfbFiles, and extraction to ContainerUnwrapper. Both methods reject null before
 * delegating. unwrap converts any runtime failure from the unwrapper into a FontFormatException
 * with code 0 that keeps the original cause.
 */
package xss.it.freetype;

import com.daldevo.it.font.ContainerUnwrapper;
import com.daldevo.it.font.MacResources;
import com.daldevo.it.font.PfbFiles;

/**
 * Recognition and unwrapping of font containers that carry a font inside them.
 *
 * An unwrapped container's font is then passed to {@link FontEngine#open} like any
 * other font.
 */
public final class FontContainers
{
    private FontContainers()
    {
        // Throwing here means even reflective construction fails; the class has only static
        // members.
        throw new AssertionError("No instances");
    }

    /**
     * Unwraps a font container into the plain font bytes it carries.
     *
     * @param data the bytes of any file
     * @return the embedded font bytes
     * @throws FontArgumentException when {@code data} is {@code null}
     * @throws FontFormatException   when the container's internal structure is damaged
     */
    public static byte[] unwrap(byte[] data)
    {
        if (data == null)
        {
            throw new FontArgumentException("data is null");
        }
        try
        {
            // Whatever ContainerUnwrapper returns is passed straight back to the caller without a
            // check or a copy.
            return ContainerUnwrapper.unwrap(data);
        }
        catch (RuntimeException failure)
        {
            // any failure while unwrapping means the container is damaged
            throw new FontFormatException("the font container is damaged past reading", 0, failure);
        }
    }

    /**
     * @param data the bytes of any file
     * @return whether {@code data} is a font container, so passing it through
     *         {@link #unwrap} extracts a font
     * @throws FontArgumentException when {@code data} is {@code null}
     */
    public static boolean isContainer(byte[] data)
    {
        if (data == null)
        {
            throw new FontArgumentException("data is null");
        }
        // Data counts as a container when either recognizer accepts it; bytes that match neither
        // return false.
        return MacResources.isResource(data) || PfbFiles.isPfb(data);
    }
}
