/*
 * Keeps the state of every actor and runs its per-frame behaviour. advance dispatches on kind and
 * then steps the animation; draw shows the current frame through the kind's Dialog. Counts shared
 * by play, such as ammunition, weapon mode and the effect and laser in use, are static.
 * anchorOffsets, rebuilt by updateAnchor whenever the frame or facing changes, gives the box that
 * collisions, bounds and map probes use; a map test shifts the sprite for a moment and asks
 * GameCanvas.isActorOnScreen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a stage: the hero (kind 8), the records of the stage's /c.bin entry and the
 * sprites spawned in play. Positions and speeds are in 1/256 px. typeTable is the kind's sprite
 * definition and typeId picks its animation and, for most kinds, its behaviour.
 */
public final class Sprite
{

  /**
   * GameCanvas's load step counter.
   */
  static int loadStep;

  /**
   * The laser that is on; GameCanvas.isActorOnScreen blocks whatever touches it.
   */
  static Sprite collisionMask;

  /**
   * The one running explosion, advanced and drawn by GameCanvas.renderWorld.
   */
  static Sprite effectSprite;

  static boolean screenShake;

  static byte[] cachedSpriteData;

  static int collectedCount;

  /**
   * 0 pistol, 1 gadget.
   */
  static int weaponMode;

  static boolean altBarMode;

  static int meterB;

  /**
   * Rounds in the clip (0-7), spare clips (0-9) and gadgets (0-9).
   */
  static int clipRounds;

  static int spareClips;

  static int gadgetCount;

  /**
   * -1 for a sprite outside the pool, such as the hero and an explosion; deactivate then leaves
   * the pool alone.
   */
  int slotIndex = -1;

  int kind;

  int typeId;

  Dialog typeTable;

  /**
   * -1 when the animation has no frames; draw then shows nothing and the box is empty.
   */
  int animFrame = -1;

  private int animStep;

  private int animTicks;

  int posX;

  int posY;

  int velocityX;

  int velocityY;

  /**
   * The current frame's left, top, right, bottom, anchor x and anchor y from the position,
   * mirrored when facing left.
   */
  int[] anchorOffsets = new int[6];

  boolean active;

  int counter;

  int phase;

  int maxIndex;

  int nextState;

  boolean autoClose;

  boolean triggered;

  boolean overlay;

  boolean facingLeft;

  int energy;

  boolean canFire;

  boolean shielded;

  Sprite attached;

  private boolean onGround;

  private int paramA;

  private int paramB;

  private int paramC;

  private int paramD;

  /**
   * Frames the hero still shows the hurt or throw pose.
   */
  private int poseTimer;

  /**
   * The hero, kind 8. Its record is read by load at the level start.
   */
  Sprite()
  {
    this(-1);
    kind = 8;
    typeTable = GameCanvas.spriteDefs[8];
    active = true;
    // Creating the hero also resets the shared counts and the screen shake.
    collectedCount = 0;
    weaponMode = 0;
    screenShake = false;
  }

  Sprite(int slot)
  {
    slotIndex = slot;
  }

  /**
   * Reads the record at offset: [2] kind, [3] typeId, [4] flags, [5] A, [6]-[8] the base position,
   * [13] B, [14] C, [15] D.
   */
  final void load(byte[] data, int offset)
  {
    kind = data[offset + 2];
    typeTable = GameCanvas.spriteDefs[kind];
    int flags = data[offset + 4];
    facingLeft = (flags & 1) != 0;
    overlay = (flags & 0x10) != 0;
    paramA = data[offset + 5] & 0xFF;
    // 12-bit coordinates: the low nibble of byte 6 tops x and the high nibble tops y, both then
    // shifted into 1/256 px; bytes 0x12, 0x34, 0xA0 give x 0x234 and y 0x1A0.
    posX = (((data[offset + 6] & 15) << 8) + (data[offset + 7] & 0xFF)) << 8;
    posY = (((data[offset + 6] >> 4 & 15) << 8) + (data[offset + 8] & 0xFF)) << 8;
    paramB = data[offset + 13] & 0xFF;
    paramC = data[offset + 14] & 0xFF;
    paramD = data[offset + 15] & 0xFF;
    phase = paramA;
    counter = 0;
    active = true;
    startAnimation(data[offset + 3]);

    if (kind == 8)
    {
      energy = paramA;
      spareClips = paramB;
      clipRounds = paramC;
      gadgetCount = paramD;
      // The hero can fire while any round is left, loaded or spare.
      canFire = clipRounds > 0 || spareClips > 0;
      triggered = true;
      velocityX = 0;
      velocityY = 0;
    }
    else if (kind == 0)
    {
      velocityX = facingLeft ? -256 : 256;
    }
  }

  /**
   * Writes the position back into the record and, once the sprite is no longer active, clears
   * flag 0x08 so it is not created again this attempt.
   */
  final void unload(byte[] data, int offset)
  {
    int x = posX >> 8;
    int y = posY >> 8;
    // The inverse of the packing in load, so a reload puts the sprite where it stopped.
    data[offset + 6] = (byte) ((y >> 8 & 15) << 4 | x >> 8 & 15);
    data[offset + 7] = (byte) x;
    data[offset + 8] = (byte) y;

    if (!active)
    {
      data[offset + 4] &= ~8;
    }
  }

  final void deactivate()
  {
    active = false;

    if (collisionMask == this)
    {
      collisionMask = null;
    }

    // The identity check leaves alone a slot that another sprite already holds.
    if (slotIndex >= 0 && GameCanvas.sprites != null && GameCanvas.sprites[slotIndex] == this)
    {
      GameCanvas.sprites[slotIndex] = null;
    }
  }

  /**
   * A new sprite in a free pool slot, or null when none is free.
   */
  static final Sprite create(int kind, int typeId, int counter)
  {
    // The search starts at GameCanvas.spriteCount, so slots below it are never handed out here.
    for (int i = GameCanvas.spriteCount; i < GameCanvas.sprites.length; ++i)
    {
      if (GameCanvas.sprites[i] == null)
      {
        Sprite sprite = new Sprite(i);
        sprite.kind = kind;
        sprite.typeTable = GameCanvas.spriteDefs[kind];
        sprite.counter = counter;
        sprite.active = true;
        sprite.startAnimation(typeId);
        GameCanvas.sprites[i] = sprite;
        return sprite;
      }
    }

    return null;
  }

  /**
   * Creates a sprite at the centre of this sprite's frame animFrame, facing as this one does, with
   * the start speed of its kind.
   */
  final Sprite spawn(int kind, int typeId, int counter)
  {
    Sprite sprite = create(kind, typeId, counter);

    if (sprite != null)
    {
      updateAnchor();
      sprite.facingLeft = facingLeft;
      // The shift binds looser than +, so the whole centre is shifted: a box from -4 to 6 puts the
      // new sprite 1 px right of this anchor.
      sprite.posX = posX + (anchorOffsets[0] + (anchorOffsets[2] - anchorOffsets[0]) / 2 << 8);
      sprite.posY = posY + (anchorOffsets[1] + (anchorOffsets[3] - anchorOffsets[1]) / 2 << 8);
      int direction = facingLeft ? -1 : 1;

      // Kind 1 flies at 4 px a frame; kind 13 starts 3 px ahead and 4 px up a frame, and
      // advanceGadget then adds gravity.
      if (kind == 1)
      {
        sprite.velocityX = direction * 4 << 8;
      }
      else if (kind == 13)
      {
        sprite.velocityX = direction * 3 << 8;
        sprite.velocityY = -4 << 8;
      }

      // Its box is rebuilt because its facing changed after create started its animation.
      sprite.updateAnchor();
    }

    return sprite;
  }

  /**
   * From event scripts: shows animation value; a dialog speaker opens its dialog instead.
   */
  final void play(int value)
  {
    if (kind == 17)
    {
      openDialog();
    }
    else
    {
      startAnimation(value);
    }
  }

  /**
   * The hero stops and stands when an event starts.
   */
  final void reset()
  {
    velocityX = 0;
    velocityY = 0;
    poseTimer = 0;
    startAnimation(0);
  }

  /**
   * True when the two frame boxes overlap.
   */
  final boolean collidesWith(Sprite other)
  {
    int x = posX >> 8;
    int y = posY >> 8;
    int otherX = other.posX >> 8;
    int otherY = other.posY >> 8;
    // Strict tests, so boxes that only share an edge do not collide: a right edge at 10 against a
    // left edge at 10 is no hit.
    return x + anchorOffsets[0] < otherX + other.anchorOffsets[2] && otherX + other.anchorOffsets[0] < x + anchorOffsets[2] &&
           y + anchorOffsets[1] < otherY + other.anchorOffsets[3] && otherY + other.anchorOffsets[1] < y + anchorOffsets[3];
  }

  final void draw(int cameraX, int cameraY)
  {
    if (kind == 3 && collisionMask != this)
    {
      return;
    }

    typeTable.draw(animFrame, (posX >> 8) - cameraX, (posY >> 8) - cameraY, facingLeft, false);

    // The effect plays its animation once. It ends here rather than in advance, which renderWorld
    // calls just before this draw.
    if (kind == 5 && counter >= typeTable.frameTable[typeId][0] * typeTable.frameTable[typeId][1])
    {
      effectSprite = null;
      screenShake = false;
    }
  }

  /**
   * One frame: the behaviour of the kind, then the animation step.
   */
  final void advance()
  {
    switch (kind)
    {
      case 0:
        advanceGuard();
        break;
      case 1:
        advanceBullet();
        break;
      case 2:
        advanceObject();
        break;
      case 3:
        // On for A frames, off for B; B 0 keeps it on.
        if (paramB == 0 || counter % (paramA + paramB) < paramA)
        {
          collisionMask = this;
        }
        else if (collisionMask == this)
        {
          collisionMask = null;
        }

        // counter runs whether it is on or off, so with A 10 and B 5 the laser is on for counter
        // 0-9 of every 15.
        counter++;
        break;
      case 4:
        advanceTrigger();
        break;
      case 5:
        counter++;
        break;
      case 8:
        advanceHero();
        break;
      case 9:
        advanceLift();
        break;
      case 13:
        advanceGadget();
        break;
      case 16:
        fall();

        if (onGround && touchesHero())
        {
          // A crate adds two clips and two gadgets, each capped at 9, only once it rests on the
          // ground.
          spareClips = Math.min(9, spareClips + 2);
          gadgetCount = Math.min(9, gadgetCount + 2);
          GameCanvas.heroSprite.canFire = true;
          GameCanvas.hudFlags |= 1;
          active = false;
        }
        break;
      case 17:
        // A speaker that returns to its event (C 20) opens only when the event's script plays it.
        if (!touchesHero())
        {
          triggered = false;
        }
        else if (!triggered && GameCanvas.currentState == 11 && paramC != 20 && collectedCount >= paramD >> 4)
        {
          // paramD >> 4 is the number of collected items needed; triggered stays set until the
          // hero steps away, so it opens once per visit.
          triggered = true;
          openDialog();
        }
        break;
      case 18:
        advanceExtraction();
        break;
    }

    stepAnimation();
  }

  private final void advanceHero()
  {
    int direction = 0;

    // Mask 4 sets direction -1 and wins over mask 8 when both are held.
    if (GameCanvas.isKeyHeld(4))
    {
      direction = -1;
    }
    else if (GameCanvas.isKeyHeld(8))
    {
      direction = 1;
    }

    boolean crouching = onGround && GameCanvas.isKeyHeld(2);

    if (direction != 0)
    {
      facingLeft = direction < 0;
    }

    velocityX = crouching ? 0 : direction * 2 << 8;

    if (onGround && GameCanvas.isKeyPressedNow(1))
    {
      // The rise loses 1 px a frame each frame, so a jump climbs 6 + 5 + 4 + 3 + 2 + 1 = 21 px
      // unless a ceiling stops it.
      velocityY = -6 << 8;
      onGround = false;
      attached = null;
    }

    if (GameCanvas.isKeyPressedNow(32768))
    {
      weaponMode ^= 1;
      GameCanvas.hudFlags |= 1;
    }

    if (GameCanvas.skipRequested && GameCanvas.isKeyPressedNow(16))
    {
      GameCanvas.godMode = !GameCanvas.godMode;
      GameCanvas.godModeTimer = 20;
    }

    if (GameCanvas.isKeyPressedNow(1048576))
    {
      fire();
    }

    moveHorizontally();

    if (fall())
    {
      makeNoise(1);
    }

    // The hero cannot be seen in shadow or inside a dark zone.
    boolean visible = GameCanvas.getTileCost((posX >> 8) + anchorOffsets[4] >> 3, (posY >> 8) + anchorOffsets[5] >> 3) != 0 &&
                      GameCanvas.selectedSpriteIndex < 0;

    // For the hero, triggered means visible; load starts it true, and each change sets HUD flag
    // 0x20.
    if (visible != triggered)
    {
      triggered = visible;
      GameCanvas.hudFlags |= 0x20;
    }

    int pose;

    // poseTimer holds the hurt or throw pose for its frames; otherwise airborne shows 2, crouching
    // 6, walking 1 and standing 0.
    if (poseTimer > 0)
    {
      poseTimer--;
      pose = typeId;
    }
    else if (!onGround)
    {
      pose = 2;
    }
    else if (crouching)
    {
      pose = 6;
    }
    else
    {
      pose = velocityX != 0 ? 1 : 0;
    }

    if (pose != typeId)
    {
      startAnimation(pose);
    }
  }

  /**
   * The pistol spends a round and reloads from the spare clips when the clip is empty, also a clip
   * that ran dry before a spare clip was picked up; in gadget mode a gadget is thrown from the
   * throw pose.
   */
  private final void fire()
  {
    if (weaponMode == 0 && clipRounds + spareClips > 0)
    {
      spawn(1, 0, 0);

      // Reloading adds 7 to what is left: 1 round and 2 clips become 7 and 1 after a shot; an
      // empty clip with 1 spare fires, drops to -1, then takes the spare and holds 6.
      if (--clipRounds <= 0 && spareClips > 0)
      {
        spareClips--;
        clipRounds += 7;
      }

      canFire = clipRounds > 0 || spareClips > 0;
      GameCanvas.scoreCounters[1]++;
      makeNoise(2);
    }
    else if (weaponMode == 1 && gadgetCount > 0)
    {
      startAnimation(0x23);
      poseTimer = 4;
      spawn(13, 1, 0);
      gadgetCount--;
      GameCanvas.scoreCounters[3]++;
    }
    else
    {
      return;
    }

    GameCanvas.scoresDirty = true;
    GameCanvas.hudFlags |= 1;
  }

  /**
   * A hit costs one energy unless god mode is on; at 0 energy the attempt fails.
   */
  final void hit()
  {
    if (GameCanvas.godMode || energy <= 0)
    {
      return;
    }

    energy--;
    GameCanvas.scoreCounters[4]++;
    GameCanvas.scoresDirty = true;
    GameCanvas.hudFlags |= 2 | 0x40;
    startAnimation(7);
    poseTimer = 6;

    if (energy == 0)
    {
      GameCanvas.currentState = 13;
      GameCanvas.phaseCounter = -1;
    }
  }

  private static final void makeNoise(int level)
  {
    GameCanvas.comboLength = level;
    GameCanvas.comboStartTime = GameCanvas.phaseCounter;
  }

  private final void advanceGuard()
  {
    if (typeId == 3)
    {
      // Knocked down: gone once the fall has been shown.
      if (++counter > 8)
      {
        // counter starts at 0 in knockDown, so the fall shows for nine frames.
        active = false;
      }

      return;
    }

    Sprite hero = GameCanvas.heroSprite;
    int dx = (hero.posX - posX) >> 8;
    int dy = (hero.posY - posY) >> 8;

    // A guard sees the hero only in state 11, while the hero is visible, in front of it, within 80
    // px across and 16 px up or down.
    if (GameCanvas.currentState == 11 && hero.triggered && (facingLeft ? dx < 0 : dx > 0) && Math.abs(dx) <= 80 &&
        Math.abs(dy) <= 16)
    {
      GameCanvas.addBonus();

      // counter grows only while the hero is seen, so the first shot leaves at once and then one
      // every 16 frames; losing sight resets it.
      if (counter++ % 16 == 0)
      {
        spawn(1, 1, 0);
      }

      if (typeId != 2)
      {
        startAnimation(2);
      }

      return;
    }

    counter = 0;

    if (typeId != 1)
    {
      startAnimation(1);
    }

    short[] bounds = GameCanvas.spriteBounds[slotIndex];
    int x = posX >> 8;

    // At an x bound or facing a wall it only turns that frame; otherwise it walks 1 px a frame.
    if (facingLeft && x <= bounds[0] || !facingLeft && x >= bounds[2] || blockedAhead())
    {
      facingLeft = !facingLeft;
      updateAnchor();
    }
    else
    {
      posX += facingLeft ? -256 : 256;
    }
  }

  /**
   * Down for a hero's bullet or a gadget's blast; counted once.
   */
  final void knockDown()
  {
    // The typeId test keeps a guard already down from being counted twice.
    if (typeId != 3)
    {
      startAnimation(3);
      counter = 0;
      GameCanvas.scoreCounters[2]++;
      GameCanvas.scoresDirty = true;
    }
  }

  private final void advanceBullet()
  {
    posX += velocityX;

    // A shot lives 40 frames and ends on the first solid map hit.
    if (++counter > 40 || GameCanvas.isActorOnScreen(this))
    {
      active = false;
      return;
    }

    // typeId 1 is a guard's shot, which only hurts the hero; any other knocks down the first
    // standing guard it touches.
    if (typeId == 1)
    {
      if (collidesWith(GameCanvas.heroSprite))
      {
        GameCanvas.heroSprite.hit();
        active = false;
      }

      return;
    }

    Sprite[] sprites = GameCanvas.sprites;

    for (int i = 0; i < sprites.length; ++i)
    {
      if (sprites[i] != null && sprites[i].active && sprites[i].kind == 0 && sprites[i].typeId != 3 && collidesWith(sprites[i]))
      {
        sprites[i].knockDown();
        active = false;
        return;
      }
    }
  }

  /**
   * Thrown in an arc; it explodes on the map or after 30 frames. The aim preview (counter -1) only
   * moves.
   */
  private final void advanceGadget()
  {
    posX += velocityX;
    posY += velocityY;
    // Gravity adds 1 px a frame each frame, with no cap here.
    velocityY += 256;

    if (counter < 0)
    {
      return;
    }

    // It explodes on the 30th counted frame, or at once on a map hit.
    if (++counter < 30 && !GameCanvas.isActorOnScreen(this))
    {
      return;
    }

    active = false;
    // The blast lives outside the pool with slot -1; only effectSprite refers to it, and draw
    // clears that once its animation has played.
    Sprite blast = new Sprite(-1);
    blast.kind = 5;
    blast.typeTable = GameCanvas.spriteDefs[5];
    blast.posX = posX;
    blast.posY = posY;
    blast.active = true;
    blast.startAnimation(0);
    effectSprite = blast;
    screenShake = true;
    makeNoise(4);
    Sprite[] sprites = GameCanvas.sprites;

    for (int i = 0; i < sprites.length; ++i)
    {
      // Guards within 32 px on both axes are knocked down.
      if (sprites[i] != null && sprites[i].active && sprites[i].kind == 0 && Math.abs(sprites[i].posX - posX) <= 32 << 8 &&
          Math.abs(sprites[i].posY - posY) <= 32 << 8)
      {
        sprites[i].knockDown();
      }
    }
  }

  /**
   * Up and down between the record's y bounds.
   */
  private final void advanceLift()
  {
    short[] bounds = GameCanvas.spriteBounds[slotIndex];
    int y = posY >> 8;

    // velocityY 0 means not yet moving; it then heads down from the top bound and up otherwise,
    // and reverses at either bound at 1 px a frame.
    if (velocityY == 0 || y <= bounds[1] && velocityY < 0 || y >= bounds[3] && velocityY > 0)
    {
      velocityY = y <= bounds[1] ? 256 : -256;
    }

    posY += velocityY;
  }

  private final void advanceObject()
  {
    Sprite hero = GameCanvas.heroSprite;

    if (typeId <= 2)
    {
      // A dark zone: inside it the map shows mapCacheImage and the hero cannot be seen.
      boolean inside = heroInsideBounds();

      // The zone colour is painted over mapCacheImage only when a zone other than the cached one
      // is entered.
      if (inside && GameCanvas.selectedSpriteIndex != slotIndex)
      {
        GameCanvas.mapBounds = GameCanvas.spriteBounds[slotIndex];
        GameCanvas.selectedSpriteIndex = slotIndex;

        if (GameCanvas.cachedSpriteIndex != slotIndex && GameCanvas.mapCacheImage != null)
        {
          Graphics g = GameCanvas.mapCacheImage.getGraphics();
          g.setColor(0x101820);
          g.fillRect(0, 0, GameCanvas.mapCacheImage.getWidth(), GameCanvas.mapCacheImage.getHeight());
          GameCanvas.cachedSpriteIndex = slotIndex;
        }
      }
      else if (!inside && GameCanvas.selectedSpriteIndex == slotIndex)
      {
        GameCanvas.selectedSpriteIndex = -1;
        GameCanvas.tileCacheDirty = true;
      }

      return;
    }

    if (!touchesHero())
    {
      return;
    }

    switch (typeId)
    {
      case 3:
        // Clips and gadgets are capped at 9 and energy is set to 9; every pickup is used up on
        // touch, whatever its typeId.
        spareClips = Math.min(9, spareClips + 1);
        hero.canFire = true;
        GameCanvas.hudFlags |= 1;
        break;
      case 4:
        hero.energy = 9;
        GameCanvas.hudFlags |= 2;
        break;
      case 5:
        gadgetCount = Math.min(9, gadgetCount + 1);
        GameCanvas.hudFlags |= 1;
        break;
      case 6:
      case 7:
        collectedCount++;
        break;
      case 8:
        // A retry after a checkpoint keeps the events seen so far.
        GameCanvas.bonusCollected++;
        System.arraycopy(GameCanvas.levelCompletedFlags, 0, GameCanvas.levelUnlockFlags, 0, 96);
        break;
      case 9:
        GameCanvas.lastActionTime = (GameCanvas.currentTime - GameCanvas.elapsedTimeStart) / 1000L + paramA;
        break;
    }

    active = false;
  }

  /**
   * typeId 9-18 starts its event when the hero enters the bounds; typeId 0 shows hint A each time
   * the hero enters.
   */
  private final void advanceTrigger()
  {
    boolean inside = heroInsideBounds();

    // triggered holds last frame's inside test, so a trigger fires only on the frame the hero
    // enters, and only in state 11 with no event running.
    if (inside && !triggered && GameCanvas.currentState == 11 && GameCanvas.currentEvent == null)
    {
      if (typeId == 0)
      {
        GameCanvas.showHint(paramA);
      }
      else
      {
        GameCanvas.currentEvent = this;
        GameCanvas.currentState = 20;
      }
    }

    triggered = inside;
  }

  /**
   * Comes down from the top of the hero's room; counter frames after it reaches the hero the
   * stage is complete.
   */
  private final void advanceExtraction()
  {
    Sprite hero = GameCanvas.heroSprite;

    if (phase == 0)
    {
      phase = 1;
      // Snaps to the top of the hero's 128-px band: a hero at y 300 starts it at 256.
      posY = (hero.posY >> 8) / 128 * 128 << 8;
    }

    if (posY < hero.posY)
    {
      // Comes down 2 px a frame, clamped so that it stops exactly at the hero's y.
      posY = Math.min(hero.posY, posY + (2 << 8));
    }
    else if (GameCanvas.currentState == 11 && counter-- <= 0)
    {
      // counter counts down only after arrival: with counter 3 the stage ends on the fourth frame
      // there.
      GameCanvas.currentState = 14;
      GameCanvas.phaseCounter = -1;
    }
  }

  private final void openDialog()
  {
    GameCanvas.currentDialog = this;
    phase = 0;
    // counter, maxIndex, nextState and autoClose take A, B, C and the low bit of D before state 19
    // is set.
    counter = paramA;
    maxIndex = paramB;
    nextState = paramC;
    autoClose = (paramD & 1) != 0;
    GameCanvas.menuAnimStep = 0;
    GameCanvas.letterIndex = 0;
    GameCanvas.lastLetterIndex = 0;
    GameCanvas.textLockState = 0;
    GameCanvas.stageStartTime = GameCanvas.currentTime;
    GameCanvas.currentState = 19;
  }

  /**
   * True when the hero's anchor point is within this record's bounds.
   */
  private final boolean heroInsideBounds()
  {
    Sprite hero = GameCanvas.heroSprite;
    short[] bounds = GameCanvas.spriteBounds[slotIndex];
    int x = (hero.posX >> 8) + hero.anchorOffsets[4];
    int y = (hero.posY >> 8) + hero.anchorOffsets[5];
    // Half-open bounds: the right and bottom edges are outside.
    return x >= bounds[0] && x < bounds[2] && y >= bounds[1] && y < bounds[3];
  }

  private final boolean touchesHero()
  {
    return GameCanvas.heroSprite != null && collidesWith(GameCanvas.heroSprite);
  }

  /**
   * Walks velocityX a pixel at a time until a wall.
   */
  private final void moveHorizontally()
  {
    // Stops at the first blocked pixel, so a wall leaves the sprite flush against it.
    for (int step = Math.abs(velocityX >> 8); step > 0 && !blockedAhead(); --step)
    {
      posX += velocityX > 0 ? 256 : -256;
    }
  }

  /**
   * Moves by velocityY a pixel at a time, then adds gravity. Returns true on the frame it lands on
   * the map or on a lift.
   */
  private final boolean fall()
  {
    boolean landed = false;

    if (velocityY < 0)
    {
      onGround = false;

      for (int step = -velocityY >> 8; step > 0; --step)
      {
        // Moving up, each pixel first probes just above the frame top, measured from the anchor; a
        // hit stops the rise and zeroes the speed.
        if (probe(0, anchorOffsets[1] - anchorOffsets[5] - 1))
        {
          velocityY = 0;
          break;
        }

        posY -= 256;
      }
    }
    else
    {
      for (int step = velocityY >> 8; ; --step)
      {
        // The test comes before each step, even at speed 0, so a standing sprite still finds the
        // ground; landed is true only when the sprite was in the air.
        if (probe(0, 1) || standsOnLift())
        {
          landed = !onGround;
          onGround = true;
          velocityY = 0;
          return landed;
        }

        if (step <= 0)
        {
          break;
        }

        posY += 256;
      }

      // Nothing beneath after the full step: the sprite is airborne and lets go of any lift.
      onGround = false;
      attached = null;
    }

    // The fall speeds up by 1 px a frame each frame, up to 7 px a frame.
    velocityY = Math.min(velocityY + 256, 7 << 8);
    return landed;
  }

  /**
   * The hero on top of a lift rides it.
   */
  private final boolean standsOnLift()
  {
    if (kind != 8)
    {
      return false;
    }

    Sprite[] sprites = GameCanvas.sprites;
    int x = posX >> 8;
    int y = posY >> 8;

    for (int i = 0; i < sprites.length; ++i)
    {
      Sprite lift = sprites[i];

      if (lift != null && lift.active && lift.kind == 9)
      {
        int top = (lift.posY >> 8) + lift.anchorOffsets[1];

        // The hero's foot must be over the lift's top width and between 2 px above and 4 px below
        // its top; the hero is then put 1 px above it.
        if (x >= (lift.posX >> 8) + lift.anchorOffsets[0] && x < (lift.posX >> 8) + lift.anchorOffsets[2] && y + 1 >= top - 2 &&
            y + 1 <= top + 4)
        {
          posY = top - 1 << 8;
          attached = lift;
          return true;
        }
      }
    }

    return false;
  }

  /**
   * A wall at the front edge of the frame, low or high.
   */
  private final boolean blockedAhead()
  {
    // The edge is measured from the anchor, just left of the box when facing left and at its right
    // edge otherwise; it probes 2 px above the anchor and 2 px under the frame top.
    int edge = facingLeft ? anchorOffsets[0] - 1 - anchorOffsets[4] : anchorOffsets[2] - anchorOffsets[4];
    return probe(edge, -2) || probe(edge, anchorOffsets[1] - anchorOffsets[5] + 2);
  }

  /**
   * Tests the map at the anchor moved by dx, dy.
   */
  private final boolean probe(int dx, int dy)
  {
    // The position is restored after the test, so probing never moves the sprite.
    posX += dx << 8;
    posY += dy << 8;
    boolean solid = GameCanvas.isActorOnScreen(this);
    posX -= dx << 8;
    posY -= dy << 8;
    return solid;
  }

  private final void startAnimation(int animation)
  {
    typeId = animation;
    animStep = 0;
    animTicks = 0;
    // A missing or empty animation leaves animFrame -1, which draw skips and updateAnchor turns
    // into an empty box.
    byte[] table = typeTable.frameTable.length > animation ? typeTable.frameTable[animation] : null;
    animFrame = table == null || table[0] == 0 ? -1 : table[2];
    updateAnchor();
  }

  private final void stepAnimation()
  {
    if (typeTable.frameTable.length <= typeId)
    {
      return;
    }

    byte[] table = typeTable.frameTable[typeId];

    // Single-frame animations never step; with {3, 4, ...} the frame changes every 4 ticks through
    // steps 0, 1, 2 and back to 0.
    if (table[0] > 1 && ++animTicks >= table[1])
    {
      animTicks = 0;
      animStep = (animStep + 1) % table[0];
      animFrame = table[2 + animStep];
      updateAnchor();
    }
  }

  final void updateAnchor()
  {
    if (animFrame < 0)
    {
      for (int i = 0; i < 6; ++i)
      {
        anchorOffsets[i] = 0;
      }

      return;
    }

    byte[] frames = typeTable.frames;
    int offset = animFrame * 8;
    int width = frames[offset + 2] & 0xFF;
    int height = frames[offset + 3] & 0xFF;
    // Facing left mirrors the box about the anchor: ox 2 and width 10 give left -12 and right -2
    // instead of 2 and 12.
    anchorOffsets[0] = facingLeft ? -frames[offset + 4] - width : frames[offset + 4];
    anchorOffsets[1] = frames[offset + 5];
    anchorOffsets[2] = anchorOffsets[0] + width;
    anchorOffsets[3] = anchorOffsets[1] + height;
    anchorOffsets[4] = facingLeft ? -frames[offset + 6] : frames[offset + 6];
    anchorOffsets[5] = frames[offset + 7];
  }
}
