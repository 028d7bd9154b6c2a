/*
 * Streams an update download to an output under strict size and time limits, and later checks the
 * saved file's SHA-256 against an expected hash. Each failure surfaces as Failure with a short
 * code: SIZE, NETWORK, TIMEOUT, STORAGE or HASH. pending gives the file name for a version.
 */
package org.quavara.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/** Bounded download copy and SHA-256 verification of update APKs. */
public final class UpdateTransfer {
    private UpdateTransfer(){}

    /**
     * Being an IOException, it passes through copy's signature while code tells callers which
     * stage failed.
     */
    public static final class Failure extends IOException {
        public final String code;
        public Failure(String code){super(code);this.code=code;}
        public Failure(String code,Exception cause){super(code,cause);this.code=code;}
    }

    public interface Progress { void changed(int percent); }

    /**
     * Example: version 7 maps to pending-update-7.apk.
     */
    public static File pending(File directory, int version){
        if(version<1) throw new IllegalArgumentException();
        return new File(directory,"pending-update-"+version+".apk");
    }

    /** Progress is throttled to two events per second; overall wall-clock time is bounded at 10 minutes. */
    public static void copy(InputStream in,OutputStream out,long expected,Progress progress)throws IOException{
        // Sizes below 1024 bytes or above ReleasePolicy.MAX_APK_BYTES are refused before anything
        // is read.
        if(expected<1024||expected>ReleasePolicy.MAX_APK_BYTES) throw new Failure("SIZE");
        long start=System.nanoTime(), written=0, lastProgress=0; byte[] buffer=new byte[65536];
        while(true){
            int count; try{count=in.read(buffer);}catch(IOException ex){throw new Failure("NETWORK",ex);}
            if(count==-1)break; if(count==0)continue; written+=count;
            // The overrun check runs before writing, so bytes beyond expected never reach out. The
            // 600,000,000,000 ns (10 minutes) limit is tested only after a read returns.
            if(written>expected) throw new Failure("SIZE"); if(System.nanoTime()-start>600_000_000_000L)throw new Failure("TIMEOUT");
            try{out.write(buffer,0,count);}catch(IOException ex){throw new Failure("STORAGE",ex);}
            // Example: 3,000,000 of 12,000,000 bytes reports 25. Reports are spaced more than 500
            // ms apart.
            long now=System.nanoTime(); if(progress!=null&&now-lastProgress>500_000_000L){progress.changed((int)(100L*written/expected));lastProgress=now;}
        }
        // A stream that ends short is also a SIZE failure.
        if(written!=expected)throw new Failure("SIZE");
        try{out.flush();}catch(IOException ex){throw new Failure("STORAGE",ex);}
        if(progress!=null)progress.changed(100);
    }

    public static void verifyBytes(File file,long expected,String expectedHash)throws Exception{
        // The cheap length check runs before reading the whole file to hash it.
        if(!file.isFile()||file.length()!=expected)throw new Failure("SIZE");
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try(InputStream input=new FileInputStream(file)){byte[]b=new byte[65536];int n;while((n=input.read(b))!=-1)digest.update(b,0,n);}
        if(!ReleasePolicy.digestMatches(digest.digest(),expectedHash))throw new Failure("HASH");
    }
}
