/*
 * Copies one stream into another in 1024-byte chunks until end of input.
 */
package com.dallalor.android.source;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    public static void CopyStream(InputStream is, OutputStream os){
        try{
            final int buffer_size=1024;
            byte[] bytes=new byte[buffer_size];
            for(;;){
                // read returns -1 at end of input; any count from 0 to 1024 is written as is.
                int count=is.read(bytes, 0, buffer_size);
                if (count==-1){
                    break;
                }
                os.write(bytes,0,count);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
