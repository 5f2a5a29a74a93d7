/*
 * Keeps one Volley request queue, built from the application context, and adds requests to it.
 */
package ir.cyleto.SAMmanager.models

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class mySinglton() {
    // One instance for the whole app, shared by every object's getInstance.
    companion object {
        private var minstance: mySinglton?=null
    }
    private lateinit var mcontext: Context
    private var rq: RequestQueue?=null

    constructor(context:Context):this(){
        mcontext=context
        rq= getRequestQueue()
    }

    fun getRequestQueue(): RequestQueue {

        if (rq == null)
        {
            // The queue is built on first use from the application context, so it is not tied to a
            // short-lived context.
            rq=Volley.newRequestQueue(mcontext.applicationContext)

        }
        return rq!!
    }

    fun getInstance(context: Context): mySinglton {
       // The first call builds and stores an instance. Later calls return that same instance and
       // ignore the context they are given.
       return minstance ?: mySinglton(context.applicationContext).also {
            minstance = it
        }
    }

    fun addToRequestQueue(request: Request<Any>)
    {
        getRequestQueue().add(request)
    }

}
