/*
 * Gives javax.print one print service, built lazily from the JDK's PostScript stream factory and
 * writing to the static file that a test sets before printing. Every lookup method goes through
 * service(), so the same service is handed out each time. Until file is set, lookups find no
 * printer at all.
 */
package net.milenix.jprint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * A printer for tests: the JDK's PostScript stream service writing to {@link #file}, offered to
 * every print job through the javax.print lookup (named in META-INF/services).
 */
public class PostScriptFileLookup extends PrintServiceLookup {

    static File file;
    private static PrintService service;

    /**
     * Synchronized so that concurrent lookups create the stream service once. The file is opened
     * on the first call that finds it set, so setting file again afterwards changes nothing.
     */
    private static synchronized PrintService service() {
        if (service == null && file != null) {
            try {
                service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PRINTABLE,
                        "application/postscript")[0].getPrintService(new FileOutputStream(file));
            } catch (FileNotFoundException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return service;
    }

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return getPrintServices();
    }

    @Override
    public PrintService[] getPrintServices() {
        // Returns an empty array, not null, while no file has been set.
        return service() != null ? new PrintService[] { service() } : new PrintService[0];
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return service();
    }
}
