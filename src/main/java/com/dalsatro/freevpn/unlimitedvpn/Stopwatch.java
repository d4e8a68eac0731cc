package com.dalsatro.freevpn.unlimitedvpn;

/** Starts when made. */
public class Stopwatch {

    private final long start = System.nanoTime();

    /** Milliseconds since this stopwatch was made. */
    public long getElapsedTime() {
        return (System.nanoTime() - start) / 1000000;
    }
}
