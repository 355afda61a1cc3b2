/*
 * Registry of device kinds: init fills a static table with one instance per supported kind, and
 * the two lookups map a stored type string or a protocol string to the matching instance. Each
 * entry is a subclass of this base, whose view and data hooks do nothing here, so callers can hold
 * a device_type and call create, init_view, datashow and the rest on it. init must run before any
 * lookup, because both scan the static table it fills.
 */
package com.drarovio.ups;

import android.content.Context;
import android.view.View;

import com.drarovio.device.air.type_air;
import com.drarovio.device.cab.type_cab;
import com.drarovio.device.dcups.type_dcups;
import com.drarovio.device.dio.type_dio;
import com.drarovio.device.humi.type_humi;
import com.drarovio.device.pv.type_pv;
import com.drarovio.device.regulated.type_regulated;
import com.drarovio.device.slr.type_slr;
import com.drarovio.device.upl.type_upl;
import com.drarovio.device.ups.type_ups;

public class device_type
{
    public String type;
    public String proto;

    public static device_type[] types;
    public static device_type type_detect;
    public static device_type type_unkown;
    public static device_type type_linker;

    public static void init()
    {
        // Sixteen slots are made but only the first ten hold kinds; slot 10 is set to null as the
        // end marker that both lookups stop at.
        types = new device_type[16];

        types[0] = new type_ups();
        types[1] = new type_air();
        types[2] = new type_cab();
        types[3] = new type_pv();
        types[4] = new type_regulated();
        types[5] = new type_dcups();
        types[6] = new type_humi();
        types[7] = new type_slr();
        types[8] = new type_dio();
        types[9] = new type_upl();
        types[10] = null;
    }

    public static device_type get_type_from_type(String type)
    {
        if (type == null)
            return type_detect;

        // The loop has no upper bound and depends on the null at index 10 to end; a type string
        // that matches no entry runs into that null and returns type_unkown.
        for (int n=0; ; n++)
        {
            if (types[n] == null)
                return type_unkown;

            if (types[n].type.equals(type))
                return types[n];
        }
    }

    public static device_type get_type_from_proto(String proto)
    {
        for (int n=0; ; n++)
        {
            if (types[n] == null)
                return type_unkown;

            // Entries without a protocol are skipped, and a null proto argument never matches, so
            // it also ends at type_unkown.
            if (types[n].proto != null)
            {
                if (types[n].proto.equals(proto))
                    return types[n];
            }
        }
    }

    public void create(Context context, View view, ups_thread upsnode)
    {
    }

    public void timer_stop()
    {
    }

    public void init_view(ups_view v)
    {
    }

    public void datashow(int tag, String data)
    {
    }

    public void showLayout(int nLayout)
    {
    }

    public void initDataLayout(String proto, String uid, int func)
    {
    }
}
