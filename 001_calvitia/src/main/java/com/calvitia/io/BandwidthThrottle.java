package com.calvitia.io;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helper allows bandwidth to be throttled if a bytesPerMilli is set.
 * 
 */
public class BandwidthThrottle {

    /**
     * Any negative value, including the default, disables throttling.
     */
    private float bytesPerMilli = -1;
    /**
     * Time in microseconds at which the bandwidth already granted runs out. It is shared between
     * threads and only changed atomically.
     */
    private AtomicLong nextByte = new AtomicLong();
    
       
    /**
     * Throttles bandwidth for upload or download. This must be called just after
     * the bytes have been actually read or written. This method can be called
     * from multiple threads.
     * @param bytes The bytes that were just read or written.
     * @throws InterruptedException 
     */
    public void throttle(int bytes) throws InterruptedException {
        if (bytesPerMilli < 0) {
            return;
        }
    
        // Microseconds keep the fractional milliseconds of small writes. Example: 4,000 bytes at
        // 100 bytes/ms is 40,000 us, so 40 ms.
        long currentTime = System.currentTimeMillis() * 1000;
        long next = nextByte.get();
        
        // A schedule in the past is pulled up to now, so idle time is not banked as burst credit.
        // The loop retries when another thread changed it first.
        while (currentTime > next) {
            if (nextByte.compareAndSet(next, currentTime)) {
                next = currentTime;
            } else {
                next = nextByte.get();
            }
        }
        
        // Reserves this call's slot atomically, so concurrent callers queue behind each other.
        long waitUntil = nextByte.addAndGet((long)(bytes * 1000L / bytesPerMilli));
            
        long delay = (waitUntil - currentTime) / 1000;
        if (delay > 0) {
            Thread.sleep(delay);
        }   
    }
    
    public void setBytesPerMilli(float bytesPerMilli) {
        this.bytesPerMilli = bytesPerMilli;
    }

    public float getBytesPerMilli() {
        return bytesPerMilli;
    }
   
    /**
     * Sends 400,000 bytes at 100 bytes/ms, so it should take about 4 seconds.
     */
    public static void main(String[] args) {
        
        try {
            BandwidthThrottle throttle = new BandwidthThrottle();
            throttle.setBytesPerMilli(100.0f); // 100k /sec
            
            long total = 400000;
            
            Random random = new Random();
            long time1 = System.currentTimeMillis();
            
            while (total > 0) {
                int next = random.nextInt(4000);
                
                total -= next;
                throttle.throttle(next);
                
                System.out.println("Wrote " + next);
            }
            
            long time2 = System.currentTimeMillis();
            System.out.println("Took " + (time2 - time1));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}
