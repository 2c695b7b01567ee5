/*
 * WebView that keeps scripts given to inject() until the first load through loadDataWithBaseUrl,
 * and runs later injections right away. On each load it removes several forms of the mraid.js
 * script tag and, when OMEnabled is set, adds the OM script to the HTML. It then puts a
 * zero-margin style and all queued scripts in one script block ahead of the content. The method
 * name differs in case from the framework's loadDataWithBaseURL, so it is an overload: callers
 * must use this spelling to get queueing and script handling.
 */
package com.cyreno.mwx2.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.iab.omid.library.mobilityware.ScriptInjector;
import com.cyreno.mwx2.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Queue;

/**
 * WebView that queues injected scripts until content is loaded.
 */
public class WebView extends android.webkit.WebView {
    /**
     * Becomes true after the first loadDataWithBaseUrl and is never reset.
     */
    private boolean loaded=false;
    /**
     * Not cleared after a load, so each later loadDataWithBaseUrl call prepends the same scripts
     * again.
     */
    private Queue<String> cmds=new LinkedList<String>();
    /**
     * Must be set before loading for the OM script to be added.
     */
    public boolean OMEnabled;

    /**
     * Public constructor.
     *
     * @param context The context used for this {@link WebView}.
     */
    public WebView(final Context context) {
        this(context, null);
    }

    /**
     * Public constructor.
     *
     * @param context The context used for this {@link WebView}.
     * @param attrs One or more attributes.
     */
    public WebView(
            final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    /**
     * Public constructor.
     *
     * @param context The context used for this {@link WebView}.
     * @param attrs One or more attributes.
     * @param defStyle Style information for this view.
     */
    public WebView(
            final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void inject(String js) {
        if(loaded) {
            loadUrl("javascript:"+js);
        } else {
            cmds.add(js);
        }
    }

    public void loadDataWithBaseUrl(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

    	StringBuilder sb=new StringBuilder();
    	for(String s : cmds) {
    		sb.append(s).append("\n");
    	}

         // Removes four variants: double-quoted, HTML-escaped, single-quoted, and with a type
         // attribute; replace() drops every occurrence.
         try {
    		if(data.indexOf("<script src=\"mraid.js\"></script>")!=-1)
    			data=data.replace("<script src=\"mraid.js\"></script>", "");
        	if(data.indexOf("&lt;script src=&quot;mraid.js&quot;&gt;&lt;/script&gt;")!=-1)
        		data=data.replace("&lt;script src=&quot;mraid.js&quot;&gt;&lt;/script&gt;", "");
        	if(data.indexOf("<script src='mraid.js'></script>")!=-1)
        		data=data.replace("<script src='mraid.js'></script>", "");
        	if(data.indexOf("<script type=\"text/javascript\" src=\"mraid.js\"></script>")!=-1)
        		data=data.replace("<script type=\"text/javascript\" src=\"mraid.js\"></script>", "");
		} catch(Throwable t) {
			t.printStackTrace();
		}

        try {
        	if(OMEnabled) {
        		String omjs = MWX2OMManager.omidJS;
        		// Uses the shared cached script when there is one; otherwise it reads the bundled
        		// resource and caches it only when downloadOMScript is false.
        		if (omjs == null) {
        		    omjs = loadLocalOMScript();
        		    if (MWX2OMManager.downloadOMScript == false) {
        		        MWX2OMManager.omidJS = omjs;
                    }
                }
        		// A null or empty script skips injection and leaves data unchanged.
        		if (omjs != null && !omjs.isEmpty()) {
                    data=ScriptInjector.injectScriptContentIntoHtml(omjs,data);
                }
        	}
        } catch(Exception t) {
        	t.printStackTrace();
        }
    	// The queued scripts run before the ad markup because they come first in the document.
    	String s="<style>body{margin: 0px;}</style><script>" + sb.toString() + "</script>" + data;
        super.loadDataWithBaseURL(baseUrl, s, mimeType, encoding, historyUrl);
        loaded=true;
    }

    /**
     * Reads the raw resource line by line, ending each line with "\n", and returns null if any
     * step fails.
     */
    private String loadLocalOMScript() {
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(R.raw.omsdkv1js)));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line+"\n");
            }
            return stringBuilder.toString();
        } catch(Throwable t) {
            Log.e("MWX2","Exception loading OM js: "+t.getLocalizedMessage());
        }
        return null;
    }
}
