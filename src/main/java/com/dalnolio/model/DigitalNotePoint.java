/*
 * Holds three integers, X, Y and P, fixed at construction and exposed only through getters.
 */
package com.dalnolio.model;

public class DigitalNotePoint {

    private int X;
    private int Y;
    private int P;

    public DigitalNotePoint(int X, int Y, int P) {
        this.X = X;
        this.Y = Y;
        this.P = P;
    }

    public int getX() {
        return X;
    }

    public int getY() {
        return Y;
    }

    public int getP() {
        return P;
    }
}
