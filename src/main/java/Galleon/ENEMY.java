package Galleon;

class ENEMY {

    
    int state, hp,hurt,x,y,idleTimer, facing, velX, velY,w, h, attackTimer, type
    ,spawnX, spawnY ,bodyHalfWidth, attackDelay, attackRange, attackId,lastX,lastY;

    
    /**
     * Empty constructor, so every int field starts at zero until assigned elsewhere.
     */
    ENEMY()
    {
    }
}
