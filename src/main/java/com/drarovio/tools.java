/*
 * Formatting and lookup helpers. trim_zero normalizes a numeric string to one decimal place.
 * get_language gives 0 for a default-locale language ending in "zh" and 1 otherwise. get_alert_msg
 * uses that index to pick a message column from an asset file chosen by the alert's high byte.
 */
package com.drarovio;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class tools {

    //去小数点后的0
    public static String trim_zero(String num) {
        if (num==null) return null;
        if (num.length()==0) return "0";
        //首字符之后出现'-'时返回"0"
        int find = num.indexOf('-', 1);
        if (find > 0) return "0";
        // Non-numeric input throws NumberFormatException.
        float tmp = Float.parseFloat(num);
        if (tmp == 0.0) return "0";
        // Rounds to one decimal using the default locale's separator, so "2.50" gives "2.5".
        return String.format("%.1f", tmp);
    }

    public static int get_language(Context context) {
        Locale cur = Locale.getDefault();
        String lang = cur.getLanguage();
        if (lang.endsWith("zh")) return 0;
        return 1;
    }

    public static String get_alert_msg(Context context, int alert) {
        int id = 0;
        int language = get_language(context);
        int type = alert & 0xff00;
        // For alert 0x1203, this opens event.0x1200.inf, and the low byte 3 is matched against
        // each line's first field.
        String file_name = String.format("event.0x%X.inf", type);
        type = alert & 0xff;
        // Returned unchanged when the file is missing, no line matches, or reading fails.
        String msg = "AYI9";
        try {
            InputStream is = context.getAssets().open(file_name);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // Lines read id=first=second, with column 1 used for language 0 and column 2
                // otherwise.
                String[] fields = line.split("=");
                if (fields.length < 3) continue;
                // The id is parsed as decimal, and a non-numeric id aborts the whole lookup
                // through the catch.
                id = Integer.parseInt(fields[0]);
                if (type == id) {
                    msg = fields[language+1];
                    break;
                }
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }
}
