package Galleon;

class ENEMY {

    
    int statI, statZ,statC,x,y,statB, statD, statF, statJ,w, h, statS, statA
    ,statE, statG ,statH2, statK, statL, statM,statN,statO;

    
    /**
     * Every field starts at zero until the caller assigns it.
     */
    ENEMY()
    {
    }
}
