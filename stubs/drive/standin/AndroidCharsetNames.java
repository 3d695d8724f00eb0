/*
 * Host stand-in for Android's charset lookup, not app code: on a device ICU matches charset names ignoring
 * case and the separators '-', '_' and ' ', so the app's "utf_8" (FileUtils) names UTF-8 there. The JVM's
 * lookup is strict; this provider (listed in src/test/resources/META-INF/services) lends it the same leniency.
 */
package standin;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

public class AndroidCharsetNames extends CharsetProvider {
    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    /** Null unless the name without separators is a charset the JVM knows, e.g. "utf_8" -> "utf8". */
    @Override
    public Charset charsetForName(String name) {
        String plain = name.replaceAll("[-_ ]", "");
        return plain.equals(name) || !Charset.isSupported(plain) ? null : Charset.forName(plain);
    }
}
