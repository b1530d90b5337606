/*
 * Mutable holder for two TextView references, exposed both as public fields and through matching
 * getters and setters.
 */
package com.lanviza.engine.feedback;

import android.widget.TextView;

class TextViewPair {
    public TextView first;
    public TextView second;
    public TextView getFirst() {
        return first;
    }
    public TextView getSecond() {
        return second;
    }
    public void setFirst(TextView first) {
        this.first = first;
    }
    public void setSecond(TextView second) {
        this.second = second;
    }

}
