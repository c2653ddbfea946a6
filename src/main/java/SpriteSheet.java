/**
 * One animated element of the venue's current sequence set, built from an entry of /d6:
 * sprite sheet index (into GameCanvas.spriteSheets), animation, x, y and draw flags.
 * advance() moves it one step on; draw() draws its current step, held back by GameCanvas.sequenceStepOffset.
 */
public final class SpriteSheet {
    private final short[] entry;
    private int step;

    public SpriteSheet(short[] data) {
        entry = new short[5];
        System.arraycopy(data, 0, entry, 0, entry.length);
    }

    public void advance() {
        step++;
    }

    public void draw() {
        Sprite sheet = GameCanvas.spriteSheets[entry[0]];
        int length = sheet.getAnimLength(entry[1]);
        // The double modulo keeps the index in 0..length-1 when the offset makes it negative: step
        // 1, offset -3, length 4 gives 2. The animation needs at least one step.
        int at = ((step + GameCanvas.sequenceStepOffset) % length + length) % length;
        sheet.drawAnimFrame(entry[1], at, entry[2], entry[3], entry[4]);
    }
}
