/*
 * Keeps one application Context for the whole process so any code can reach resources without
 * being handed a Context; initialize must run first, or Ref and getRtaContext return null.
 */
package com.valrotra.tech.relativetimealarm;

import android.content.Context;
import android.content.res.Resources;

public class RtaResourceHolder {
    static private Context m_context = null;
    static private RtaResourceHolder m_resourceHolder = null;

    private RtaResourceHolder(Context context) {
        m_context = context;
    }


    public static RtaResourceHolder Ref() {
        return m_resourceHolder;
    }

    /**
     * Only the first call stores a context; later calls leave the existing holder unchanged.
     */
    public static void initialize(Context context) {
        if (m_resourceHolder == null) {
            // Due to static initialization, if this reference holds an Activity context, it would cause memory leaks.
            m_resourceHolder = new RtaResourceHolder(context.getApplicationContext());
        }
    }

    public Resources getRtaResources() {
        if (m_context != null) {
            return m_context.getResources();
        }
        // Reached only if no context has been stored yet.
        return null;
    }

    public static Context getRtaContext() {
        return m_context;
    }

}
