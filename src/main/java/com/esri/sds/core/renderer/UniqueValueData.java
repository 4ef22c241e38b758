/*
 * Holds one combination of field values with its occurrence count and renders it as text. toString
 * joins the values with the separator entry of a static table, then passes the joined text and the
 * count to a message pattern taken from the same table. The static initializer fills that table
 * once, at class load, by XOR-ing each character against a five-character key cycled by position.
 */
package com.esri.sds.core.renderer;

import java.text.MessageFormat;
import java.util.Locale;

public class UniqueValueData {
    public Object[] values;
    public int frequency;
    private static final String[] formatStrings;

    public UniqueValueData(Object[] _values, int _frequency) {
        values = _values;
        frequency = _frequency;
    }

    @Override
    public String toString() {
        if (values == null || values.length == 0) {
            return "";
        }

        StringBuffer buff = new StringBuffer();
        boolean first = true;
        for (Object value : values) {
            if (!first) {
                buff.append(formatStrings[1]);
            }
            buff.append(value);
            first = false;
        }

        // Using Locale.US keeps the formatting of the frequency independent of the JVM's default
        // locale.
        final MessageFormat format = new MessageFormat(formatStrings[0], Locale.US);
        return format.format(new Object[] {buff, frequency});
    }
    static {
        // Decode the obfuscated format strings with a repeating XOR key
        String msgStrings[] = {"", ""};
        int i = -1;
        do
        {
            String s = (msgStrings)[++i];
            char ac[] = s.toCharArray();
            int l = ac.length;
            for(int j = 0; l > j; j++)
                ac[j] ^= "\u0015OW/p".charAt(j % 5);

            msgStrings[i] = (new String(ac)).intern();
        } while(i != 1);
        formatStrings = msgStrings;
    }
}
