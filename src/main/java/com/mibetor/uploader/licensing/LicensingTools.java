package com.mibetor.uploader.licensing;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

class LicensingTools {
	private LicensingTools() { };
    static String normalizeHostName(String name) {
        String result= name.toLowerCase();
        if(result.startsWith("www.")) {
            result= result.substring(4);
        }
        return result;
    }
    
    static String getHostIp(final String serverName) {
        String result= "";
        
        // An empty name returns "" without any lookup.
        if(serverName.length() > 0) {
            try {
                AsyncTask<Void, Void, String> task= new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String address= null;
                        InetAddress inetAddress;
                        try {
                            inetAddress= InetAddress.getByName(serverName);
                        } catch (UnknownHostException e) {
                            // An unknown host returns null, which get() passes back, so callers
                            // can see null as well as "".
                            return address;
                        }
                        address= inetAddress.getHostAddress();
                        return address;
                    }
                };
                task.execute();
                // This blocks the calling thread; interruption or a task failure lands in the
                // catch and leaves the result as "".
                result= task.get();
            }
            catch(Exception ex) {
                // Do nothing
            }
        }
        
        return result;
    }
}
