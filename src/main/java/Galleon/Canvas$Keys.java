package Galleon;

/**
 * Holds one boolean per key. A new key must be added to the field list, copyFrom and
 * updatePressed, or it will not be copied or edge-detected.
 */
class Canvas$Keys {

    private final Canvas canvas;

    
    boolean pressedI, pressedZ, pressedC, pressedB, pressedD, pressedF, pressedJ,pressedS
    ,pressedA, pressedE, pressedG ,pressedH, pressedK, pressedL, pressedM,pressedN,pressedO,pressedP,pressedQ;

    
    Canvas$Keys(Canvas canvas) 
    {
        this.canvas = canvas;
    }

    // Copies this key state into the given object.
    public final void copyFrom(Canvas$Keys other)
    {
        other.pressedI = this.pressedI; other.pressedZ = this.pressedZ; other.pressedC = this.pressedC;
        other.pressedB = this.pressedB; other.pressedN = this.pressedN; other.pressedO = this.pressedO;
        other.pressedP = this.pressedP; other.pressedQ = this.pressedQ;
        other.pressedD = this.pressedD; other.pressedF = this.pressedF;
        other.pressedJ = this.pressedJ; other.pressedS = this.pressedS; other.pressedA = this.pressedA;
        other.pressedE = this.pressedE; other.pressedG = this.pressedG;
        other.pressedH = this.pressedH; other.pressedK = this.pressedK;
        other.pressedL = this.pressedL; other.pressedM = this.pressedM;
        
    }

    // A key counts as pressed only when it is down in second but was not down in first.
    public final void updatePressed(Canvas$Keys second, Canvas$Keys first)
    {
        // True only on the up-to-down change. Key releases and keys held steady both give false.
        if(!first.pressedI && second.pressedI) this.pressedI = true;
        else this.pressedI = false;
        if(!first.pressedZ && second.pressedZ) this.pressedZ = true;
        else this.pressedZ = false;
        if(!first.pressedC && second.pressedC) this.pressedC = true;
        else this.pressedC = false;
        if(!first.pressedB && second.pressedB) this.pressedB = true;
        else this.pressedB = false;
        if(!first.pressedO && second.pressedO) this.pressedO = true;
        else this.pressedO = false;
        if(!first.pressedN && second.pressedN) this.pressedN = true;
        else this.pressedN = false;
        if(!first.pressedP && second.pressedP) this.pressedP = true;
        else this.pressedP = false;
        if(!first.pressedQ && second.pressedQ) this.pressedQ = true;
        else this.pressedQ = false;
        
        
        if(!first.pressedD && second.pressedD) this.pressedD = true;
        else this.pressedD = false;
        if(!first.pressedF && second.pressedF) this.pressedF = true;
        else this.pressedF = false;
        if(!first.pressedJ && second.pressedJ) this.pressedJ = true;
        else this.pressedJ = false;
        if(!first.pressedS && second.pressedS) this.pressedS = true;
        else this.pressedS = false;
        if(!first.pressedA && second.pressedA) this.pressedA = true;
        else this.pressedA = false;
        if(!first.pressedE && second.pressedE) this.pressedE = true;
        else this.pressedE = false;
        if(!first.pressedG && second.pressedG) this.pressedG = true;
        else this.pressedG = false;
        if(!first.pressedH && second.pressedH) this.pressedH = true;
        else this.pressedH = false;
        if(!first.pressedK && second.pressedK) this.pressedK = true;
        else this.pressedK = false;
        if(!first.pressedL && second.pressedL) this.pressedL = true;
        else this.pressedL = false;
        if(!first.pressedM && second.pressedM) this.pressedM = true;
        else this.pressedM = false;
        
    }
    
}
