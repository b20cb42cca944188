/*
 * Plays a named track from loaded animation data on a sprite renderer, stepped by ticks from an
 * EnterFrameRunner. loadFile queues the data file, and onLoaded either builds AnimationData or
 * binds a texture to a track group, then replays the requested animation. playInternal picks the
 * track, requests its group's texture and positions the frame pointer. tick then walks the
 * circular frame list, waiting each frame's duration, until a frame or time limit ends play.
 * Ending clears the texture and fires a chained end listener.
 */
package cn.evvinix.run.animation;

import cn.evvinix.run.gl.animation.animator.AnimationTarget;
import cn.evvinix.run.gl.animation.animator.Animator2;
import cn.evvinix.run.gl.BlendMode;
import cn.evvinix.run.gl.GLTexture2D;
import cn.evvinix.run.gl.SpriteBase;
import cn.evvinix.run.message.ByteBuffer2;
import cn.evvinix.run.utils.LogUtil2;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnimationPlayer implements AnimationTarget, EnterFrameListener, ResourceLoadCallback, Animator2.AnimatorListener {

	/**
	 * Captures the number between the last two dots, e.g. "walk.3.png" gives 3, which onLoaded
	 * uses as the texture's group index.
	 */
	public static final Pattern FRAME_INDEX_PATTERN = Pattern.compile("^.*\\.([\\d]+)\\.[\\w]+$", Pattern.CASE_INSENSITIVE);
	/**
	 * Absolute time in ms after which tick takes the next frame step.
	 */
	private long currentTime = 0;
	private long cueTime = 0;
	private AnimationTrack currentTrack = null;
	private boolean repeating = false;
	/**
	 * Play start, pulled back by any skip; endTime is the absolute stop time, or Long.MAX_VALUE
	 * when no positive count is given.
	 */
	private long startedAt = 0;
	private long endTime = 0;
	private ChainedEndListener endListener = null;
	private String animationName = null;
	/**
	 * Priority of the group whose texture is loaded or requested; -1 until a play needs one.
	 */
	private int trackIndex = -1;
	private EnterFrameRunner runner = null;
	private Object userData = null;
	private boolean active = false;
	private Animator2 action = null;
	private boolean playing = false;

	public final SpriteBase renderer = new SpriteBase(null, BlendMode.PREMULTIPLIED_ALPHA, null);
	public AnimationFrame frame = null;
	protected AnimationData data = null;
	/**
	 * For non-repeating play, the number of steps allowed and the number taken so far.
	 */
	private int frameLimit;
	private int frameCounter;
	private boolean reversed;
	private boolean stepMode;
	private String resourcePath;
	private String baseName;
	private int loopCount;

	public AnimationPlayer() {
		currentTime = 0;
		cueTime = -1;
		currentTrack = null;
		repeating = false;
		frameLimit = 0;
		frameCounter = 0;
		loopCount = 0;
		startedAt = 0;
		endTime = 0;
		endListener = new ChainedEndListener();
		animationName = "";
		reversed = false;
		stepMode = false;

		resourcePath = "";
		baseName = "";

		trackIndex = -1;
		userData = null;
		setScale(0.5f, 1.0f);
	}

	/**
	 * The field is cleared before calling, so a stop reached again from inside the listener does
	 * not fire it twice.
	 */
	private void fireEndListener() {
		if (endListener != null) {
			PlayEndListener listener = endListener;
			endListener = null;
			listener.onPlayEnd(this);
		}
	}

	@Override
	public Object onLoaded(String path, Object result, boolean isCached) throws UnsupportedEncodingException {
		if (path.indexOf(baseName) == 0) {
			int index = path.indexOf(".dat");
			if (index < 0 || index != path.length() - 4) {
				GLTexture2D texture;
				if (result instanceof GLTexture2D) {
					texture = (GLTexture2D) result;
				} else {
					// A raw result is wrapped in a new texture that loads itself from it, and the
					// wrapper is returned in place of the raw result.
					texture = new GLTexture2D(path);
					texture.onLoaded(path, result, isCached);
					result = texture;
				}

				int textureIndex = 0;
				Matcher matcher = FRAME_INDEX_PATTERN.matcher(path);
				if (matcher.find()) {
					textureIndex = Integer.parseInt(matcher.group(1));
				}
				// Only the texture of the group the current track needs is applied to the frames
				// and the renderer.
				if (textureIndex == trackIndex) {
					data.updateGroup(textureIndex, texture.width, texture.height);
					if (renderer.isAttached()) {
						renderer.onAttach(texture);
					}
				}
			} else {
				AnimationData newData;
				if (result != null && (result instanceof ByteBuffer2)) {
					newData = new AnimationData(path, (ByteBuffer2) result);
				} else {
					newData = (AnimationData) result;
				}
				data = newData;
				result = newData;
				onDataLoaded();
			}
			// A fresh load arrives asynchronously, so the pending animation is replayed with
			// elapsed time as skip; a cached result arrives synchronously inside playInternal,
			// which carries on by itself.
			if (!isCached && animationName != null) {
				refresh(animationName);
			}
		}
		return result;
	}

	protected void onDataLoaded() {
	}

	@Override
	public void setX(float x) {
		renderer.setX(x);
	}

	/** Draw order among the scene's sprites (higher draws later). */
	public void setPriority(int priority) {
		renderer.setPriority(priority);
	}

	public void setScale(float x, float y) {
		renderer.setAnchor(x, y);
	}

	public void setAlpha(int alpha) {
		renderer.setPriority(alpha);
	}

	@Override
	public void tick(long now) {
		// Advances at most one frame per call. Past endTime play stops; non-repeating play stops
		// after frameLimit steps. Otherwise the next step is due frameIndex ms later: a 100 ms
		// frame taken at now 1000 schedules the next step at 1100.
		if (active && now > currentTime) {
			if (now > endTime) {
				reset();
				return;
			}
			if (!repeating) {
				++frameCounter;
				if (frameCounter > frameLimit) {
					if (loopCount <= 0) {
						reset();
						return;
					}
					// With a positive loopCount the last frame is held until now passes endTime,
					// when the check above resets play.
					currentTime = endTime;
					return;
				}
			}
			AnimationFrame nextFrame;
			if (reversed) {
				nextFrame = frame.prev;
			} else {
				nextFrame = frame.next;
			}
			// The renderer is updated only when the node changes; a one-frame track's node links
			// to itself.
			if (frame != nextFrame) {
				frame = nextFrame;
				renderer.setBounds(frame.drawOffsetX, frame.sourceX, frame.sourceY, frame.sourceWidth);
				frame.applyTo(renderer);
			}
			currentTime = frame.frameIndex + now;
		}
		// The attached action is updated on every tick, even while no animation is active.
		if (action != null && action.isRunning()) {
			action.update();
		}
	}

	/**
	 * act must not be null, since its listener is set straight away; the previous action is
	 * detached first.
	 */
	public void setAction(Animator2 act) {
		if (action != null) {
			action.detach();
		}
		action = act;
		action.setListener(this);
	}

	/** The action set with setAction has finished: it is dropped. */
	@Override
	public void onFinished(Animator2 animator, AnimationTarget target) {
		if (action == animator) {
			action = null;
		}
	}

	@Override
	public void onAttach(EnterFrameRunner runner) {
		// Moving to another runner removes the sprite from the old runner's draw list and stops
		// play, then adds it to the new one with its default shader. Play stays inactive until the
		// next play call.
		if (this.runner != runner) {
			if (this.runner != null) {
				this.runner.graphics.removeItem(renderer);
				reset();
			}
			active = false;
			this.runner = runner;
			if (this.runner != null) {
				renderer.setShader(this.runner.graphics.defaultProgram);
				this.runner.graphics.addItem(renderer);
			}
		}
	}

	/**
	 * An immediate stop only clears the name and fires the listener, keeping the texture and the
	 * active state; otherwise the texture is cleared and ticking stops.
	 */
	public void stop(boolean immediate) {
		if (!immediate) {
			renderer.onAttach((GLTexture2D) null); // 清除纹理
		}

		animationName = null; // 忽略刷新

		fireEndListener();

		if (!immediate) {
			active = false;
		}
	}

	public boolean play(String animation) {
		return play(animation, true);
	}

	/**
	 * Returns false when loaded data lacks the name or the track has no frames. It returns true
	 * when data or the texture is still loading, and onLoaded later finishes the request through
	 * refresh. skip moves the start back in ms, so play resumes partway through.
	 */
	public boolean playInternal(String animation, Object data, boolean loop, PlayEndListener endListener, int count, boolean immediate,
			boolean reverse, boolean allowUnactive, boolean foreign, int skip) {
		if (this.data != null && (this.data.trackIndexByName == null || this.data.trackIndexByName.get(animation) == null)) {
			return false;
		}
		this.userData = data;
		long now = EnterFrameRunner.now();
		this.startedAt = now - skip;
		this.loopCount = count;
		this.animationName = animation;
		// count is added to the start time, so it bounds play time in ms: count 500 with startedAt
		// 1000 gives endTime 1500.
		this.endTime = this.loopCount > 0 ? this.startedAt + this.loopCount : Long.MAX_VALUE;
		repeating = loop;
		this.reversed = reverse;
		this.stepMode = immediate;
		this.endListener.next = endListener;
		playing = true;
		if (this.data != null && this.data.trackIndexByName != null) {
			if (renderer.isAttached()) {
				if (!foreign) {
					// A direct call, as opposed to a refresh, clears cueTime so play becomes
					// active at the end of this call.
					cueTime = -1;
				}
				AnimationTrack targetTrack = this.data.tracks.get(this.data.trackIndexByName.get(animation));
				// A missing, unloaded or other-group texture triggers a load; if it is queued
				// rather than cached, true is returned now and the refresh from onLoaded completes
				// play.
				if ((renderer.getTexture() == null || renderer.getTexture().isUnloaded()) || trackIndex != targetTrack.group.priority) {
					trackIndex = targetTrack.group.priority;
					if (!loadTexture(trackIndex)) {
						return true;
					}
				}
				boolean trackChanged;
				if (currentTrack != targetTrack) {
					trackChanged = true;
				} else {
					trackChanged = false;
				}
				currentTrack = targetTrack;
				// A disabled track never repeats, whatever loop says.
				repeating = !currentTrack.enabled ? false : loop;
				AnimationFrame startFrame = currentTrack.currentFrame;
				if (startFrame == null) {
					currentTime = endTime;
					frame = null;
					this.active = false;
					return false;
				}
				// Non-repeating play is limited to the frame count: 8 frames have slots 0..7, so
				// the limit is 8.
				frameLimit = repeating ? Integer.MAX_VALUE : startFrame.prev.slot + 1;
				// Step mode keeps the current slot when switching tracks, walking forward from the
				// first frame to the same position.
				if (this.stepMode) {
					int currentSlot = frame == null ? 0 : frame.slot;
					int i = -1;
					while (++i < currentSlot) {
						startFrame = startFrame.next;
					}
					frame = startFrame;
				} else {
					// Forward play starts one node before the first frame so the first tick lands
					// on it; reversed play starts on the first frame and steps back to the last.
					frame = this.reversed ? startFrame : startFrame.prev;
					frameCounter = 0;
				}
				if (!immediate) {
					// Play ends at once if its time window has already passed, or if a one-shot
					// play is skipped past the whole track duration.
					if (now > this.endTime || !repeating && skip > currentTrack.totalWidth) {
						reset();
						if (trackChanged) {
							onEnd();
						}
						return true;
					}
					// Fast-forwards with simulated ticks from startedAt until the schedule catches
					// up with now, so a skip or refresh resumes on the right frame; active is
					// forced on for these ticks and then restored.
					if (frame != null) {
						currentTime = startedAt;
						boolean wasActive = this.active;
						this.active = true;
				        do {
				        	tick(currentTime + 1L);
			            } while(currentTime <= now && currentTime <= this.endTime);
						this.active = wasActive;
					}
				}
				renderer.setBounds(frame.drawOffsetX, frame.sourceX, frame.sourceY, frame.sourceWidth);
				frame.applyTo(renderer);
				if (cueTime < 0) {
					this.active = true;
				}
				if (trackChanged) {
					onEnd();
				}
			}
		}
		return true;
	}

	public boolean play(String name, boolean repeating) {
		return this.play(name, repeating, -1);
	}

	public boolean play(String animation, boolean loop, int count) {
		return this.play(animation, loop, count, false);
	}

	public boolean play(String animation, boolean loop, int count, boolean reverse) {
		return this.play(animation, loop, count, reverse, null);
	}
	
	public boolean play(String animation, boolean loop, int count, boolean reverse, PlayEndListener endListener) {
		return this.playInternal(animation, null, loop, endListener, count, false, reverse, false, false, 0);
	}

	protected void onEnd() {
	}

	@Override
	public void setY(float y) {
		renderer.setY(y);
	}

	@Override
	public void onDetach(EnterFrameRunner runner) {
		if (this.runner != null) {
			this.runner.graphics.removeItem(renderer);
			reset();
		}
		active = false;
		this.runner = null;
	}

	/**
	 * Returns true only when the texture was cached and delivered synchronously; false without a
	 * runner or when the load is queued.
	 */
	public boolean loadTexture(int index) {
		if (runner == null) {
			return false;
		}
		return EnterFrameRunner.loadAsync(runner, getFramePath(index) + "png", this, LoadTask.LoadType.LoadTypeTexture);
	}

	/**
	 * Asking again for the same path returns true without reloading. A new path drops the current
	 * data and queues the file as bytes with no runner, so the worker thread delivers it.
	 */
	public boolean loadFile(String file) {
		boolean willLoadAnimations = false;
		if (file == null || file.isEmpty()) {
			if (LogUtil2.isWarnEnabled()) {
				LogUtil2.warn("AnimationGL", "[加载无效的动画] [" + file + "]");
			}
			return willLoadAnimations;
		}
		if (resourcePath == null || !resourcePath.equals(file)) {
			setResourcePath(file);
			willLoadAnimations = EnterFrameRunner.loadAsync(null, resourcePath, this, LoadTask.LoadType.LoadTypeByteArray);
		} else {
			willLoadAnimations = true;
		}
		return willLoadAnimations;
	}

	public String getAnimationName() {
		return animationName;
	}

	/**
	 * With baseName "hero." from "hero.dat", index 0 gives "hero." and index 2 gives "hero.2.",
	 * which loadTexture turns into "hero.png" and "hero.2.png".
	 */
	public String getFramePath(int trackIndex) {
		return baseName + (trackIndex == 0 ? "" : trackIndex + ".");
	}

	public void setSpeed(float speed) {
		renderer.setScale(speed);
	}

	@Override
	public void onLoadFailed(String path) {
		if (LogUtil2.isWarnEnabled()) {
			LogUtil2.warn("AnimationGL", "[加载内容失败] [" + path + "]");
		}
	}

	public void reset() {
		stop(false);
	}

	/**
	 * Replays the same animation with its stored settings as a non-direct call, skipping by the
	 * time elapsed since it started; names are compared by reference.
	 */
	public void refresh(String animation) {
		if (animationName == animation) {
			playInternal(animation, userData, repeating, null, loopCount, stepMode, reversed, false, true,
					(int) (EnterFrameRunner.now() - startedAt));
		}
	}

	public void setResourcePath(String resourcePath) {
		this.trackIndex = -1;
		this.resourcePath = resourcePath;
		// Drops the last three characters, e.g. "hero.dat" becomes "hero.", keeping the dot for
		// getFramePath.
		this.baseName = this.resourcePath.substring(0, this.resourcePath.length() - 3);
		this.data = null;
	}

	public boolean hasData() {
		return data != null;
	}

	public float getWidth() {
		return renderer.getScaledWidth();
	}
	
	public float getHeight() {
		return renderer.getScaledHeight();
	}
	
	public float getDepth() {
		return renderer.getPosY();
	}

	@Override
	public void commit() {
		if (action != null) {
			action.detach();
		}
		action = null;
	}

	@Override
	public boolean isFinished() {
		return playing;
	}

	/**
	 * Always clears playing, then forwards to the listener given to the latest play call, if there
	 * is one.
	 */
	private static class ChainedEndListener implements PlayEndListener {

		private PlayEndListener next;

		@Override
		public void onPlayEnd(AnimationPlayer animation) {
			animation.playing = false;
			if (next != null) {
				next.onPlayEnd(animation);
			}
		}
	}
}
