/*
 * Draws a title and subtitle inside a slanted outline and plays a fixed intro once the surface is
 * created. First, border segments grow from the left edge around the text. Then a short white
 * segment runs along the same route. Finally the border is erased from its start while the text
 * fades and slides out. surfaceCreated computes all geometry and starts three sets after a shared
 * delay, and each later phase is built and started from the end listener of the phase before.
 * Animator callbacks replace the Line objects held in the LineHolder arrays, and onDraw reads them
 * each frame, so setTitle and setSubTitle must be called before the surface is created.
 */
package de.garvatia.gtk.movieplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.listener.FadeInDoneListener;

import java.util.ArrayList;
import java.util.List;

public class FadeInView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Gap in pixels between the text blocks and the outline; it is added to each layout height
	 * when placing the corners and computing the slant.
	 */
	private final int padding = 30;
	/**
	 * Slant angle in radians, passed to Math.tan; tan(0.4) is about 0.42.
	 */
	final private float slantAngle = 0.4f;
	/**
	 * Milliseconds the first phase takes to cover pathLength; toDuration gives each segment its
	 * share of it.
	 */
	private final long totalDuration = 1250;
	/**
	 * Length in pixels of the white segment in the second phase, and the overlap by which each of
	 * its pairs starts early.
	 */
	private final int lineOffset = 25;
	/**
	 * Milliseconds before the line, text and glow sets start.
	 */
	private final int startDelay = 1000;
	/**
	 * Horizontal text shift at the start of the fade-in; the text slides from here to 0.
	 */
	private final int initialOffset = -200;
	/**
	 * Horizontal text shift reached at the end of the fade-out.
	 */
	private final int fadeOffset = 200;
	
	private String title = "";
	private String subTitle = "";
	
	/**
	 * Length of the upper route from the left edge to rightCenter, used as the divisor in
	 * toDuration.
	 */
	private float pathLength;
	private float textWidth;
	private float marginX;
	private float titleSlant;
	private float subTitleSlant;
	
	/**
	 * Outline corners, all computed in surfaceCreated around the line at half the view height.
	 */
	private Point2 leftStart;
	private Point2 centerStart;
	private Point2 upperLeft;
	private Point2 lowerLeft;
	private Point2 upperRight;
	private Point2 lowerRight;
	private Point2 rightCenter;
	private Point2 rightEnd;
	
	private Line baseLine;
	private Line upperLine;
	private Line lowerLine;
	private Line upperEdge;
	private Line lowerEdge;
	private Line upperRightEdge;
	private Line lowerRightEdge;
	private Line baseExtension;
	
	/**
	 * Line keeps the Point2 instances it is given, so several Lines can share one point.
	 */
	final class Point2 {
		float x;
		float y;
		Point2(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Straight segment with a prebuilt Path and PathMeasure; animators never change a Line, they
	 * build a new one and assign it.
	 */
	final class Line {
		Point2 startPoint;
		Point2 endPoint;
		Path path = new Path();
		PathMeasure measure;
		Line(Point2 startPoint, Point2 endPoint) {
			this.startPoint = startPoint;
			this.endPoint = endPoint;
			path.moveTo(startPoint.x, startPoint.y);
			path.lineTo(endPoint.x, endPoint.y);
			measure = new PathMeasure(path, false);
		}
	}
	
	/**
	 * Pairs a segment's final geometry with the part drawn now; animators write animatedLine and
	 * onDraw reads it.
	 */
	final class LineHolder {
		Line fullLine;
		Line animatedLine;
		LineHolder(Line fullLine, Line animatedLine) {
			this.fullLine = fullLine;
			this.animatedLine = animatedLine;
		}
	}
	
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
		setDither(true);
		setColor(getResources().getColor(R.color.fadeInAnimBorder));
		setStrokeWidth(5);
		setStyle(Paint.Style.STROKE);
	}};
	private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
		setDither(true);
		setColor(getResources().getColor(R.color.white));
		setStrokeWidth(5);
		setStyle(Paint.Style.STROKE);
	}};
	
	/**
	 * Starts fully transparent, so the title stays hidden until the fade-in raises its alpha.
	 */
	private TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
		setDither(true);
		setColor(Color.WHITE);
		setTextSize(50);
		setTypeface(GTKApp.Fonts.boldTypeface);
		setAlpha(0);
	}};
	
	private TextPaint subTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {{
		setDither(true);
		setColor(Color.WHITE);
		setTextSize(35);
		setTypeface(GTKApp.Fonts.regularTypeface);
		setAlpha(0);
	}};
	
	private StaticLayout titleLayout;
	private StaticLayout subTitleLayout;
	
	/**
	 * Starts at alpha 200, the value the glow fade animator begins from.
	 */
	private Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {{
		setAlpha(200);
	}};
	private final Bitmap glowBitmap;
	/**
	 * glowOffset is the x of the glow bitmap's left edge, moved by the slide animator; textOffset
	 * is an extra x shift for both text layouts, moved by the fade animators.
	 */
	private int glowOffset;
	private int textOffset;
	
	/**
	 * extraLineHolders stays null until the first phase ends, which onDraw checks.
	 */
	private LineHolder[] lineHolders;
	private LineHolder[] extraLineHolders;
	
	ArrayList<AnimatorSet> animatorSets = new ArrayList<AnimatorSet>();
	FadeInDoneListener fadeInDoneListener; 
	
	/**
	 * Parks the glow one bitmap width left of the view so its slide starts fully off-screen, and
	 * registers the view as its own surface callback so surfaceCreated starts everything.
	 */
	public FadeInView(Context context, AttributeSet attributes) {
		super(context, attributes);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red_glow);
		glowBitmap = Bitmap.createScaledBitmap(bitmap , bitmap.getWidth() / 3, bitmap.getHeight() / 3, false);
		glowOffset = -glowBitmap.getWidth();
		textOffset = initialOffset;
		getHolder().addCallback(this);
	}
	
	/**
	 * Scales a length to its share of totalDuration: pathLength 1000 and a 200 px segment give
	 * 200*100/1000 = 20, /100 = 0.2, *1250 = 250 ms. pathLength must already be set by
	 * surfaceCreated.
	 */
	private float toDuration(float lineLength) {
		return (lineLength * 100f / pathLength) / 100f * totalDuration;
	}
	
	/**
	 * Fading in raises alpha from 0 to 255 while the offset moves from -200 to 0; fading out
	 * lowers alpha to 0 while the offset moves from 0 to 200. Both run for the base line's share
	 * of totalDuration, and alpha goes to the paints the StaticLayouts were built with.
	 */
	private AnimatorSet createFadeAnimator(boolean in) {
		ValueAnimator alphaAnimator = in ? ValueAnimator.ofInt(0, 255) : ValueAnimator.ofInt(255, 0);
		alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {					
					titleLayout.getPaint().setAlpha((Integer) animation.getAnimatedValue());
					subTitleLayout.getPaint().setAlpha((Integer) animation.getAnimatedValue());
				} catch (Throwable t) {
					t.printStackTrace();;
				}
			}
		});
		alphaAnimator.setDuration((long) toDuration(lineHolders[0].fullLine.measure.getLength()));
		
		ValueAnimator offsetAnimator = in ? ValueAnimator.ofInt(initialOffset, 0) : ValueAnimator.ofInt(0, fadeOffset);
		offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {					
					textOffset = (Integer) animation.getAnimatedValue();
				} catch (Throwable t) {
					t.printStackTrace();;
				}
			}
		});
		offsetAnimator.setDuration((long) toDuration(lineHolders[0].fullLine.measure.getLength()));
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(alphaAnimator, offsetAnimator);		
		return animatorSet;
	}
	
	/**
	 * With offset 0 the drawn line grows from its start to the moving point and becomes fullLine
	 * on end. Otherwise the value runs to length plus offset and a piece offset px long travels:
	 * for length 100 and offset 25, value 50 draws 25 to 50. PathMeasure pins distances outside
	 * 0..length to the ends, so the piece enters at the start point and collapses to a point at
	 * the end.
	 */
	private ValueAnimator createLineAnimator(final LineHolder lineHolder, final float offset) {
		final PathMeasure measure = new PathMeasure(lineHolder.fullLine.path, false);
		ValueAnimator animator = offset == 0
			? ValueAnimator.ofFloat(0, measure.getLength())
			: ValueAnimator.ofFloat(0, measure.getLength() + offset);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {					
					float[] position = new float[2];
					float value = (Float) animation.getAnimatedValue();
					measure.getPosTan(value, position, null);
					// Reuses the current start, which getInitialLineHolderArray sets to fullLine's
					// start, so the line grows from a fixed point.
					if (offset == 0) {
						lineHolder.animatedLine = new Line(new Point2(lineHolder.animatedLine.startPoint.x, lineHolder.animatedLine.startPoint.y), new Point2(position[0], position[1]));
					} else {
						float[] tailPosition = new float[2];
						measure.getPosTan(value - offset, tailPosition, null);
						lineHolder.animatedLine = new Line(new Point2(tailPosition[0], tailPosition[1]), new Point2(position[0], position[1]));
					}
					FadeInView.this.invalidate();
				} catch (Throwable t) {
					t.printStackTrace();;
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				try {					
					if (offset == 0) {
						lineHolder.animatedLine = lineHolder.fullLine;
					} else {
						lineHolder.animatedLine = new Line(lineHolder.fullLine.endPoint, lineHolder.fullLine.endPoint);
					}
				} catch (Throwable t) {
					t.printStackTrace();;
				}
			}
		});
		return animator;
	}
	
	/**
	 * Shrinks a segment from its start: the moving end runs from fullLine's start to its end while
	 * the other end stays at the end point, leaving a zero-length line there when done.
	 */
	private ValueAnimator createTraceAnimator(final LineHolder lineHolder) {
		final PathMeasure measure = new PathMeasure(lineHolder.fullLine.path, false);
		ValueAnimator animator = ValueAnimator.ofFloat(0, measure.getLength());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {					
					float[] position = new float[2];
					measure.getPosTan((Float) animation.getAnimatedValue(), position, null);
					lineHolder.animatedLine = new Line(new Point2(position[0], position[1]), new Point2(lineHolder.fullLine.endPoint.x, lineHolder.fullLine.endPoint.y));
					FadeInView.this.invalidate();
				} catch (Throwable t) {
					t.printStackTrace();;
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				try {					
					lineHolder.animatedLine = new Line(new Point2(lineHolder.fullLine.endPoint.x, lineHolder.fullLine.endPoint.y), new Point2(lineHolder.fullLine.endPoint.x, lineHolder.fullLine.endPoint.y));
					FadeInView.this.invalidate();
				} catch (Throwable t) {
					t.printStackTrace();;
				}
			}
		});
		return animator;
	}
	
	/**
	 * Each holder starts as a zero-length line at its segment's start. Index 0 is the base line,
	 * indices 1 to 6 are upper/lower pairs taken by the loops at i = 1, 3, 5, and index 7, the
	 * extension to the right edge, is only animated in the final phase.
	 */
	private LineHolder[] getInitialLineHolderArray() {
		return new LineHolder[] {
			new LineHolder(baseLine, new Line(leftStart, leftStart)),
			new LineHolder(upperLine, new Line(centerStart, centerStart)),
			new LineHolder(lowerLine, new Line(centerStart, centerStart)),
			new LineHolder(upperEdge, new Line(upperLeft, upperLeft)),
			new LineHolder(lowerEdge, new Line(lowerLeft, lowerLeft)),
			new LineHolder(upperRightEdge, new Line(upperRight, upperRight)),
			new LineHolder(lowerRightEdge, new Line(lowerRight, lowerRight)),
			new LineHolder(baseExtension, new Line(rightCenter, rightCenter))
		};
	}
	
	/**
	 * Before surfaceCreated titleLayout is null, so the outer catch ends the draw after the glow.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Draw glow and text
			canvas.drawBitmap(glowBitmap, glowOffset, (getHeight() / 2) - (glowBitmap.getHeight() / 2), glowPaint);
			// The title sits above the centre line, moved right by titleSlant to match the slanted
			// upper corner.
			canvas.translate(marginX + titleSlant + textOffset, (getHeight() / 2) - titleLayout.getHeight());
			titleLayout.draw(canvas);
			// Resetting the matrix drops the title's translation so the subtitle's translate
			// starts from the origin.
			canvas.setMatrix(null);
			canvas.translate((float) (marginX + titleSlant * 0.5) + textOffset, getHeight() / 2);
			subTitleLayout.draw(canvas);
			canvas.setMatrix(null);
			// Draw lines
			synchronized (lineHolders) {
				for (int i = 0; i < lineHolders.length; i++) {
					// Each line has its own catch so one failed draw does not stop the rest.
					try {
						canvas.drawLine(lineHolders[i].animatedLine.startPoint.x, lineHolders[i].animatedLine.startPoint.y, lineHolders[i].animatedLine.endPoint.x, lineHolders[i].animatedLine.endPoint.y, borderPaint);
					} catch (Throwable t) {
						t.printStackTrace();;
					}
				}			
			}
			// Draw extra lines
			if (extraLineHolders != null) { 
				synchronized (extraLineHolders) {
					for (int i = 0; i < extraLineHolders.length; i++) {
						try {
							canvas.drawLine(extraLineHolders[i].animatedLine.startPoint.x, extraLineHolders[i].animatedLine.startPoint.y, extraLineHolders[i].animatedLine.endPoint.x, extraLineHolders[i].animatedLine.endPoint.y, whitePaint);
						} catch (Throwable t) {
							t.printStackTrace();;
						}
					}			
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();;
		}
	}
	
	/**
	 * Called once the final trace ends; may be null.
	 */
	public void setOnFadeInDoneListener(FadeInDoneListener fadeInDoneListener) {
		this.fadeInDoneListener = fadeInDoneListener;
	}
	
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * A size change keeps the geometry computed in surfaceCreated.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Rebuilds the geometry from the current size and texts, then builds and starts the first
	 * phase, the text fade-in and the glow.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		// Calculate lines
		try {
			final int lowerBound = getHeight() / 2;
			// The text band is 60% of the width with equal margins: width 1000 gives textWidth 600
			// and marginX 200.
			textWidth = (float) (getWidth() * 0.6);
			marginX = (float) ((getWidth() - textWidth) * 0.5);
			leftStart = new Point2(0, lowerBound);
			centerStart = new Point2((int) marginX, lowerBound);
			titleLayout = new StaticLayout(title, titlePaint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			subTitleLayout = new StaticLayout(subTitle, subTitlePaint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			// Sideways shift of a side rising one text height plus padding: a 60 px title gives
			// (60 + 30) * 0.42 ≈ 38 px.
			titleSlant = (float) (Math.tan(slantAngle) * (titleLayout.getHeight() + padding));
			subTitleSlant = (float) (Math.tan(slantAngle) * (subTitleLayout.getHeight() + padding));
			// Upper corners lean right by titleSlant and lower corners lean left by subTitleSlant,
			// so each slanted side passes through centerStart or rightCenter.
			upperLeft = new Point2((int) (marginX + titleSlant), lowerBound - titleLayout.getHeight() - padding);
			lowerLeft = new Point2((int) (marginX - subTitleSlant), lowerBound + subTitleLayout.getHeight() + padding);
			upperRight = new Point2((int) (getWidth() - marginX + titleSlant), lowerBound - titleLayout.getHeight() - padding);
			lowerRight = new Point2((int) (getWidth() - marginX - subTitleSlant), lowerBound + subTitleLayout.getHeight() + padding);
			rightCenter = new Point2((int) (getWidth() - marginX), lowerBound);
			rightEnd =  new Point2(getWidth(), lowerBound);
			baseLine = new Line(leftStart, centerStart);
			upperLine = new Line(centerStart, upperLeft);
			lowerLine = new Line(centerStart, lowerLeft);
			upperEdge = new Line(upperLeft, upperRight);
			lowerEdge = new Line(lowerLeft, lowerRight);
			upperRightEdge = new Line(upperRight, rightCenter);
			lowerRightEdge = new Line(lowerRight, rightCenter);
			baseExtension = new Line(rightCenter, rightEnd);
			// Calculate full path length
			Path path = new Path();
			path.moveTo(leftStart.x, leftStart.y);
			path.lineTo(centerStart.x, centerStart.y);
			path.lineTo(upperLeft.x, upperLeft.y);
			path.lineTo(upperRight.x, upperRight.y);
			path.lineTo(rightCenter.x, rightCenter.y);
			PathMeasure measure = new PathMeasure(path, false);
			pathLength = measure.getLength();	
		} catch (Throwable t) {
			t.printStackTrace();;
		}
		
		// Create line animations
		lineHolders = getInitialLineHolderArray();
		List<Animator> animList = new ArrayList<Animator>();
		// Each pair is delayed by the summed durations already listed, so the parts play one after
		// another inside playTogether: a 250 ms base and a 150 ms first pair give the second pair
		// a 400 ms delay.
		float duration = toDuration(lineHolders[0].fullLine.measure.getLength());
        animList.add(createLineAnimator(lineHolders[0], 0).setDuration((long) duration));
		for (int i = 1; i < lineHolders.length - 1; i += 2) {
            AnimatorSet pairSet = new AnimatorSet();
            pairSet.play(createLineAnimator(lineHolders[i], 0)).with(createLineAnimator(lineHolders[i + 1], 0));
            // The upper segment's time applies to both children, so the lower segment arrives at
            // the same moment.
            pairSet.setDuration((long) toDuration(lineHolders[i].fullLine.measure.getLength()));
            float delay = 0;
            for (int k = 0 ; k < animList.size(); k++) {
            	delay += animList.get(k).getDuration();
            }
            pairSet.setStartDelay((long) delay);
            animList.add(pairSet);
		}
		
		// Add finishing trace animation to line animations
		AnimatorSet lineAnimSet = new AnimatorSet();
		lineAnimSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				try {					
					extraLineHolders = getInitialLineHolderArray();
					// Time the segment needs for its own 25 px; each later pair starts that much
					// early, so the head enters the next line while the tail is still on the
					// previous one.
					float lineOffsetDuration = toDuration(lineOffset);
					float extraDuration = toDuration(extraLineHolders[0].fullLine.measure.getLength());
					List<Animator> extraAnimList = new ArrayList<Animator>();
			        extraAnimList.add(createLineAnimator(extraLineHolders[0], lineOffset).setDuration((long) extraDuration));
					for (int i = 1; i < extraLineHolders.length - 1; i += 2) {
			            AnimatorSet extraPairSet = new AnimatorSet();
			            extraPairSet.play(createLineAnimator(extraLineHolders[i], lineOffset)).with(createLineAnimator(extraLineHolders[i + 1], lineOffset));
			            extraPairSet.setDuration((long) toDuration(extraLineHolders[i].fullLine.measure.getLength()));
			            float extraDelay = 0;
			            for (int k = 0 ; k < extraAnimList.size(); k++) {
			            	extraDelay += extraAnimList.get(k).getDuration();
			            }
			            extraPairSet.setStartDelay((long) (extraDelay - lineOffsetDuration));
			            extraAnimList.add(extraPairSet);
					}
					AnimatorSet extraAnimSet = new AnimatorSet();
					extraAnimSet.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							try {					
								// Create trace animation on top of lines
					            List<Animator> traceAnimList = new ArrayList<Animator>();
					            
					            AnimatorSet leadInTracePairSet = new AnimatorSet();
					            // Erasing the base line runs together with growing the extension,
					            // which the first two phases skip.
					            leadInTracePairSet.play(createTraceAnimator(lineHolders[0])).with(createLineAnimator(lineHolders[lineHolders.length - 1], 0));
					            traceAnimList.add(leadInTracePairSet);
					            
								for (int i = 1; i < lineHolders.length - 1; i += 2) {
						            AnimatorSet tracePairSet = new AnimatorSet();
						            tracePairSet.play(createTraceAnimator(lineHolders[i])).with(createTraceAnimator(lineHolders[i + 1]));
						            traceAnimList.add(tracePairSet);
								}
								
					            // The trace animators get no duration here, so each keeps
					            // ValueAnimator's default of 300 ms. When this last trace starts,
					            // the text fades out; when it ends, the view turns transparent and
					            // the listener is told.
					            ValueAnimator animator = createTraceAnimator(lineHolders[lineHolders.length - 1]);
					            animator.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationStart(Animator animation) {
										try {					
											FadeInView.this.createFadeAnimator(false).start();
										} catch (Throwable t) {
											t.printStackTrace();
										}
									}
					            });
					            
					            animator.addListener(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										try {					
											FadeInView.this.setAlpha(0);
											if (fadeInDoneListener != null) {
												fadeInDoneListener.onFadeInDone();
											}
										} catch (Throwable t) {
											t.printStackTrace();
										}
									}
					            });
					            
					            traceAnimList.add(animator);
								AnimatorSet traceAnimSet = new AnimatorSet();
								traceAnimSet.playSequentially(traceAnimList);
								traceAnimSet.start();
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
					extraAnimSet.playTogether(extraAnimList);
					extraAnimSet.setInterpolator(new LinearInterpolator());
					extraAnimSet.start();
				} catch (Throwable t) {
					t.printStackTrace();;
				}
			}
		});
		lineAnimSet.playTogether(animList);
		// Linear timing keeps each segment's speed constant, so the summed delays line up.
		lineAnimSet.setInterpolator(new LinearInterpolator());
		lineAnimSet.setStartDelay(startDelay);
		// Sets of an earlier surface are dropped so that only this surface's sets start below.
		animatorSets.clear();
		animatorSets.add(lineAnimSet);
		
		// Create text fade animations
		AnimatorSet textAnimSet = createFadeAnimator(true);
		textAnimSet.setStartDelay(startDelay);
		animatorSets.add(textAnimSet);
		
		// Create glow slide animation
		ValueAnimator slideAnim = ValueAnimator.ofInt(glowOffset, 0);
		slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {					
					glowOffset = (Integer) animation.getAnimatedValue();
				} catch (Throwable t) {
					t.printStackTrace();;
				}
			}
		});
		
		// Create glow fade animation
		ValueAnimator alphaAnim = ValueAnimator.ofInt(200, 0);
		alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				try {					
					glowPaint.setAlpha((Integer) animation.getAnimatedValue());
				} catch (Throwable t) {
					t.printStackTrace();;
				}
			}
		});
		AnimatorSet glowAnimSet = new AnimatorSet();
		glowAnimSet.playSequentially(slideAnim, alphaAnim);
		glowAnimSet.setStartDelay(startDelay);
		glowAnimSet.setDuration((long) toDuration(lineHolders[0].fullLine.measure.getLength()));
		animatorSets.add(glowAnimSet);
		
		// Start all animations
		for (AnimatorSet animatorSet : animatorSets) {
			try {					
				animatorSet.start();
			} catch (Throwable t) {
				t.printStackTrace();;
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
}
