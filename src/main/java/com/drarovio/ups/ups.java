/*
 * Holds one monitored device entry and stores it in the private SharedPreferences file
 * ups_list_ayi9, where slot i keeps each field under a key ending in _i. save writes the fields to
 * a given slot, load refills them from it, and clear resets them; an entry only round-trips when
 * save and load use the same i. simple_id and caption build display text from id and name.
 */
package com.drarovio.ups;

import android.content.Context;
import android.content.SharedPreferences;

public class ups
{
    public String id;
    public String pass;
    public String name;
    public String type;
    public String trademark;
    public String protocol;

    public String alert_time;
    public String alert_msg;
    public int alert_sn;
    public int alert_num;

    public int deleting;
    public String status;

    public void clear()
    {
        // status is not reset here, so its value survives clear and load.
        id = name = null;
        alert_time = pass = type = null;
        alert_msg = trademark = protocol = null;
        alert_sn = alert_num = 0;
        deleting = 0;
    }

    public String simple_id()
    {
        if (id == null || id.length() == 0)
            return null;
        else
        {
            String s = id;
            int n;

            // The cut happens only when the first @ is past position 0: "dev42@srv" gives "dev42",
            // while "@srv" or "dev42" are returned unchanged.
            if ((n = s.indexOf("@")) > 0)
                s = s.substring(0, n);

            return s;
        }
    }

    public String caption()
    {
        // A missing or empty name falls back to the id without its @ part, and to null when the id
        // is empty too.
        if (name == null || name.length() == 0)
            return simple_id();

        return name;
    }

    public void save(Context context, int i)
    {
        SharedPreferences ups_spf = context.getSharedPreferences("ups_list_ayi9", Context.MODE_PRIVATE);
        SharedPreferences.Editor ups_spf_editor = ups_spf.edit();
        String value;

        // id is written every time, while the text fields below are first compared with the stored
        // value.
        ups_spf_editor.putString("ups_id_"+ i, id);

        value = ups_spf.getString("ups_name_"+ i, null);

        // A null field deletes its key, a changed one is rewritten, and an equal one is left out
        // of the edit.
        if (name == null)
        {
            if (value != null)
                ups_spf_editor.remove("ups_name_"+ i);
        }
        else
        {
            if (name.equals(value) == false)
                ups_spf_editor.putString("ups_name_"+ i, name);
        }

        value = ups_spf.getString("ups_pass_"+ i, null);

        if (pass == null)
        {
            if (value != null)
                ups_spf_editor.remove("ups_pass_"+ i);
        }
        else
        {
            if (pass.equals(value) == false)
                ups_spf_editor.putString("ups_pass_"+ i, pass);
        }

        value = ups_spf.getString("ups_trademark_"+ i, null);

        if (trademark == null)
        {
            if (value != null)
                ups_spf_editor.remove("ups_trademark_"+ i);
        }
        else
        {
            if (trademark.equals(value) == false)
                ups_spf_editor.putString("ups_trademark_" + i, trademark);
        }

        value = ups_spf.getString("ups_type_"+ i, null);

        if (type == null)
        {
            if (value != null)
                ups_spf_editor.remove("ups_type_"+ i);
        }
        else
        {
            if (type.equals(value) == false)
                ups_spf_editor.putString("ups_type_" + i, type);
        }

        // The four alert keys are written or removed together: alert_num 0 removes all of them, so
        // a later load reads sn and num as 0 and msg and time as null.
        if (alert_num == 0)
        {
            ups_spf_editor.remove("ups_alert_num_"+ i);
            ups_spf_editor.remove("ups_alert_sn_"+ i);
            ups_spf_editor.remove("ups_alert_msg_"+ i);
            ups_spf_editor.remove("ups_alert_time_"+ i);
        }
        else
        {
            ups_spf_editor.putInt("ups_alert_num_"+ i, alert_num);
            ups_spf_editor.putInt("ups_alert_sn_"+ i, alert_sn);
            ups_spf_editor.putString("ups_alert_msg_"+ i, alert_msg);
            ups_spf_editor.putString("ups_alert_time_"+ i, alert_time);
        }

        // commit writes synchronously on the calling thread, and its success result is ignored.
        ups_spf_editor.commit();
    }

    public void load(Context context, int i)
    {
        SharedPreferences ups_spf = context.getSharedPreferences("ups_list_ayi9", Context.MODE_PRIVATE);

        // Clearing first means a slot with no id key leaves id null and every other field at its
        // cleared value, not values left over from an earlier load.
        clear();

        if ((id = ups_spf.getString("ups_id_"+ i, null)) != null)
        {
            name          = ups_spf.getString ("ups_name_"+ i,  null);
            pass          = ups_spf.getString ("ups_pass_"+ i,  null);
            trademark     = ups_spf.getString ("ups_trademark_"+ i,  null);
            type          = ups_spf.getString ("ups_type_"+ i,  null);
            alert_sn      = ups_spf.getInt    ("ups_alert_sn_"+ i,  0);
            alert_num     = ups_spf.getInt    ("ups_alert_num_"+ i, 0);
            alert_msg     = ups_spf.getString ("ups_alert_msg_"+ i, null);
            alert_time    = ups_spf.getString ("ups_alert_time_"+ i, null);
        }
    }
}
