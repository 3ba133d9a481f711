/**
 * Point body whose positions are fixed-point values with 8 fractional bits. Each step adds
 * acceleration times dt to velocity, adds velocity times dt shifted right 16 to position, and ages
 * the body by dt. Kind 11 ages six times as fast when not active, kind 25 is clamped at y 0 and
 * sent back up at half speed, and kind 26 is stopped rather than moving left. Scaled positions
 * multiply by 170: x = 10 stores 1700, getScreenX returns 10, and getX returns 6.
 */
public class PhysicsBody {
    public int kind;
    public boolean active;
    public int width = 0;
    public int elapsedTime = 0;
    public int posX;
    public int posY;
    public int velX = 0;
    public int velY = 0;
    public int accelX = 0;
    public int accelY = 0;
    public int height = 0;
    public int state = 0;
    public boolean background;

    public PhysicsBody(int type) {
        this.kind = type;
    }

    public void step(int dt) {
        this.velX += (this.accelX * dt);
        this.velY += (this.accelY * dt);
        this.posX += (this.velX * dt >> 16);
        this.posY += (this.velY * dt >> 16);
        this.elapsedTime += dt;

        switch (this.kind) {
        case 11:
            if (!this.active) {
                this.elapsedTime += dt * 5;
            }
            break;
        case 25:
            if (this.posY < 0) {
                this.posY = 0;
                this.velY = (Math.abs(this.velY) >> 1);
            }
            break;
        case 26:
            if (this.velX < 0) {
                this.velX = 0;
                this.accelX = 0;
            }
            break;
        }
    }

    public void setPosition(int x, int y) {
        this.posX = (x << 8);
        this.posY = (y << 8);
    }

    public int getX() {
        return this.posX >> 8;
    }

    public int getY() {
        return this.posY >> 8;
    }

    public void setScaledPosition(int x, int y) {
        this.posX = ((x << 8) * 170 >> 8);
        this.posY = ((y << 8) * 170 >> 8);
    }

    public int getScreenX() {
        return (this.posX << 8) / 170 >> 8;
    }

    public int getScreenY() {
        return (this.posY << 8) / 170 >> 8;
    }
}
