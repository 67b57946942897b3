package com.selranix.utils;

public abstract class TimeoutTrigger implements Runnable{

    long curSurplusTime;
    long triggerTimeMs;
    Boolean firstRun =true;
    public static final int SLEEP_STEP = 200;

    public TimeoutTrigger(long timeMs){
        curSurplusTime = timeMs;
        triggerTimeMs = timeMs;
    }

    public synchronized void update(){
        curSurplusTime = triggerTimeMs;
    }

    public boolean isFirstRun(){
        return firstRun;
    }

    public abstract void toDo();

    public long getLeftTime(){
        return curSurplusTime;
    }


    @Override
    public void run() {
        update();
        if(firstRun){
            synchronized (firstRun) {
                if(!firstRun)
                    return;
                firstRun = false;
            }
            // The time left drops only after a full step, so 500 ms rounds up to three 200 ms
            // steps.
            while(curSurplusTime>0L){
                try {
                    Thread.sleep(SLEEP_STEP);
                    synchronized (this) {
                        curSurplusTime-=SLEEP_STEP;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            toDo();
            firstRun = true;
        }
    }

}
