/*
 * Wraps three sticker dialogs as Rx sources so callers can chain on the user's answer: a join
 * confirmation as a Completable, and a link entry and a vote caption each as a Single of the
 * entered text. Each source builds a MessageDialogFragment on subscription and shows it. The
 * positive button emits and dismisses, and a closing result with nothing emitted ends the source
 * with an error. The link dialog also runs two streams off the URL field, a live preview of the
 * guessed address and a debounced thumbnail lookup, and both are torn down when the dialog reports
 * its result.
 */
package no.bridadex.gobi.sticker.picker.ui.dialog;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;

import no.bridadex.gobi.R;
import no.bridadex.gobi.api.ApiClient;
import no.bridadex.gobi.api.model.UrlThumbnailResponse;
import no.bridadex.gobi.dialog.MessageDialogFragment;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkData;
import no.bridadex.gobi.sticker.interactive.stickers.link.LinkPresenter;
import no.bridadex.gobi.sticker.interactive.vote.VoteStickerView;

import rx.functions.Func1;
import rx.Emitter;
import rx.Observable;
import rx.Single;
import rx.Subscription;

import timber.log.Timber;

/**
 * Dialog utilities
 */

public class StickerInteractiveDialogs {

	/**
	 * Completes when the user presses the choose button. Nothing runs until subscription, and each
	 * subscription shows a new dialog.
	 */
	public static rx.Completable showJoinDialog(Context context, final FragmentManager fragmentManager) {
		return rx.Completable.fromEmitter(new rx.functions.Action1() {
			@Override public void call(Object o) {
				show((rx.CompletableEmitter) o);
			}

			public void show(final rx.CompletableEmitter subscriber) {
				MessageDialogFragment dialog = new MessageDialogFragment.Builder()
					.setCustomLayout(R.layout.dialog_sticker_interactive_join,
							(MessageDialogFragment.ViewCreatedListener) null)
					.setResultListener(new MessageDialogFragment.ResultListener() {
						@Override public void onResult(MessageDialogFragment dialog,
													   boolean isPositive, boolean isCheckboxChecked) {
							// Only a non-positive result errors here; completion is left to the
							// positive button's click.
							if (!isPositive) {
								subscriber.onError(new RuntimeException("Dialog was dismissed"));
							}
						}
					})
					.setPositiveButton(R.string.dialog_sticker_interactive_button_choose,
						new MessageDialogFragment.ClickListener() {
							@Override public void onClick(MessageDialogFragment dialog, int which) {
								subscriber.onCompleted();
								dialog.dismiss();
							}
						})
					.setNegativeButton(R.string.dialog_cancel,
						MessageDialogFragment.NoOpClickListener.INSTANCE)
					.build();

				dialog.show(fragmentManager, "dialog_storyPicker");
			}
		});
	}

	/**
	 * Emits the address from the preview line, not the raw typed text, once the user confirms a
	 * valid http or https address. toSingle needs exactly one value before completion, so the OK
	 * path sends onNext then onCompleted, and every other exit goes through onError.
	 */
	public static Single<String> showLinkDialog(final Context ctx, final FragmentManager fragmentManager) {
		return Observable.create(new rx.functions.Action1() {
			@Override public void call(Object o) {
				show((Emitter<String>) o);
			}

			public void show(final Emitter<String> emitter) {
				// Holds both field streams so the result listener can stop them together when the
				// dialog closes.
				final rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
				// Set once the emitter has ended; OK with a bad address must not count as ended
				final boolean[] finished = new boolean[1];

				MessageDialogFragment dialog = new MessageDialogFragment.Builder()
					.setCustomLayout(R.layout.dialog_sticker_interactive_link,
						new MessageDialogFragment.ViewCreatedListener() {
							@Override public void onViewCreated(View view) {
								final EditText urlInput = (EditText) view.findViewById(R
									.id.editText_dialogStickerInteractiveLink_url);
								final TextView urlPreview = (TextView) view
									.findViewById(R.id.textView_dialogStickerInteractiveLink_urlPreview);
								final ImageView background = (ImageView) view
									.findViewById(R.id.imageView_stickerInteractiveLink_background);
								final ProgressBar loader = (ProgressBar) view
									.findViewById(R.id.progressBar_stickerInteractiveLink_loader);

								// Turns each edit of the URL field into a String. DROP discards
								// edits that arrive while downstream has not requested more. The
								// watcher is added on subscription, and share() below lets both
								// subscribers use that single watcher.
								Observable textChanges = Observable.create(
									new rx.functions.Action1() {
										@Override public void call(Object o) {
											emit((Emitter<String>) o);
										}

										public void emit(final Emitter<String> textEmitter) {
											urlInput.addTextChangedListener(new TextWatcher() {
												@Override public void afterTextChanged(Editable e) {
													textEmitter.onNext(e.toString());
												}

												@Override public void beforeTextChanged(CharSequence s,
																						int start,
																						int count,
																						int after) {
												}

												@Override public void onTextChanged(CharSequence s,
																					int start,
																					int before,
																					int count) {
												}
											});
										}
									}, Emitter.BackpressureMode.DROP)
									.map(new Func1() {
										@Override public Object call(Object o) {
											// URLUtil.guessUrl fills in a scheme where the typed
											// text lacks one, so both the preview and the final
											// check see a full address.
											return guessUrl((String) o);
										}

										public String guessUrl(String url) {
											return URLUtil.guessUrl(url);
										}
									})
									.share();

								// Updates the preview line on every keystroke; the OK button later
								// reads this text as the chosen address.
								Subscription urlSubscription = textChanges.subscribe(new rx.functions.Action1() {
									@Override public void call(Object o) {
										updatePreview((String) o);
									}

									public void updatePreview(final String s) {
										urlPreview.setText(s);
									}
								});

								// Waits 600 ms after the last edit and skips a repeat of the same
								// address, so typing does not fire one request per key. switchMap
								// drops an older lookup once a newer address arrives.
								Subscription previewSubscription = textChanges
									.debounce(600L, TimeUnit.MILLISECONDS)
									.distinctUntilChanged()
									.switchMap(new Func1() {
										@Override public Object call(Object o) {
											return fetchPreview((String) o);
										}

										public Observable<LinkData
											.LinkPreview> fetchPreview(String url) {
											// Only the host is sent to the thumbnail service, so
											// two addresses on the same host produce the same
											// request.
											final String host = Uri.parse(url).getHost();
											Observable<LinkData
												.LinkPreview> previewFetch = ApiClient.getService()
												.getThumbnailForUrl(host)
												.map(new Func1() {
													@Override public Object call(Object o) {
														return toPreview((UrlThumbnailResponse) o);
													}

													public LinkData.LinkPreview toPreview(
														UrlThumbnailResponse resp) {
														// A response with status "success" yields state 1
														// with the thumbnail URL; any other status yields
														// state -1.
														return "success".equals(resp.getStatus())
															? new LinkData.LinkPreview(1, resp.getUrl())
															: new LinkData.LinkPreview(-1);
													}
												})
												.onErrorReturn(new Func1() {
													@Override public Object call(Object o) {
														return toFallback((Throwable) o);
													}

													public LinkData.LinkPreview toFallback(Throwable t) {
														return new LinkData.LinkPreview(-1);
													}
												})
												.subscribeOn(rx.schedulers.Schedulers.io());

											// State 0 goes out at once, before the request runs on
											// the io scheduler, so the subscriber sees it while
											// the lookup is pending.
											return Observable.just(new LinkData
												.LinkPreview(0))
												.concatWith(previewFetch);
										}
									})
									.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
									.subscribe(new LinkPresenter
										.LinkPreviewSubscriber(loader, ctx,
																		 background, false));

								subscriptions.add(urlSubscription);
								subscriptions.add(previewSubscription);
							}
						})
					.setResultListener(new MessageDialogFragment.ResultListener() {
						@Override public void onResult(MessageDialogFragment dialog,
													   boolean isPositive, boolean isCheckboxChecked) {
							// Errors only if nothing has ended the emitter yet. A confirmed
							// address and the missing-view error both set the flag before
							// dismissing, so the Single is not ended twice.
							if (!finished[0]) {
								emitter.onError(new RuntimeException("Dialog was canceled"));
							}
							// Stops the preview and lookup streams whatever the result, so no
							// lookup reaches a closed dialog.
							subscriptions.unsubscribe();
						}
					})
					.setPositiveButton(R.string.gobicore_gobi_dialog_ok,
						new MessageDialogFragment.ClickListener() {
							@Override public void onClick(MessageDialogFragment dialog, int which) {
								View view = dialog.getCustomView();
								if (view == null) {
									emitter.onError(new RuntimeException("No view found when reading url"));
									finished[0] = true;
									dialog.dismiss();
									return;
								}

								final TextView urlPreview = (TextView) view
									.findViewById(R.id.textView_dialogStickerInteractiveLink_urlPreview);
								EditText urlInput = (EditText) view
									.findViewById(R.id.editText_dialogStickerInteractiveLink_url);
								// The preview holds guessUrl's output, so the check below tests
								// the same address the user saw.
								String url = urlPreview.getText().toString();

								Timber.d("URL selected: %s", url);
								// isNetworkUrl only checks for an http or https prefix, and
								// constructing a java.net.URL then rejects malformed text. On
								// either failure the field shows an error and the dialog stays
								// open with the flag still false.
								if (URLUtil.isNetworkUrl(url)) {
									try {
										Timber.d("URL is network url");
										new URL(url);
										emitter.onNext(url);
										emitter.onCompleted();
										finished[0] = true;
										dialog.dismiss();
									} catch (MalformedURLException e) {
										Timber.i(e, "Invalid url: %s", url);
										urlInput.setError("Invalid url");
									}
								} else {
									urlInput.setError("Invalid url");
								}
							}
						})
					.setNegativeButton(R.string.dialog_cancel,
						MessageDialogFragment.NoOpClickListener.INSTANCE)
					.build();

				dialog.show(fragmentManager, "dialog_linkPicker");
			}
		}, Emitter.BackpressureMode.NONE).toSingle();
	}

	/**
	 * Emits the caption in the input field when the choose button is pressed; a non-positive
	 * result errors instead.
	 */
	public static Single<String> showVoteDialog(Context ctx, final FragmentManager fragmentManager) {
		return Observable.create(new rx.functions.Action1() {
			@Override public void call(Object o) {
				show((Emitter<String>) o);
			}

			public void show(final Emitter<String> emitter) {
				MessageDialogFragment dialog = new MessageDialogFragment.Builder()
					.setCustomLayout(R.layout.dialog_sticker_interactive_vote,
						new MessageDialogFragment.ViewCreatedListener() {
							@Override public void onViewCreated(View view) {
								final AutofitTextView description = (AutofitTextView) view
									.findViewById(R.id.customfont_stickerInteractiveVote_vote_description);
								final EditText input = (EditText) view
									.findViewById(R.id.editText_vote_interactive_description);
								// The field and the sticker preview both start with the same
								// thumbs-up caption, with the cursor placed at its end.
								description.setText("👍");
								input.setText("👍");
								input.setSelection(input.length());
								input.addTextChangedListener(new TextWatcher() {
									private String previous;
									@Override public void beforeTextChanged(CharSequence s, int start,
																			int count, int after) {
										// Saved before each edit so that an edit which makes the
										// field wrap past two lines can be undone.
										previous = s.toString();
									}

									@Override public void onTextChanged(CharSequence s, int start,
																		int before, int count) {

									}

									@Override public void afterTextChanged(Editable s) {
										// Putting the earlier text back re-enters this watcher
										// with that text. The code after this block then updates
										// the preview from whatever text is left in the field.
										if (input.getLineCount() > 2) {
											input.setText(previous);
											input.setSelection(input.length());
										}
										int length = input.length();
										String text = input.getText().toString();
										// The preview's line limit comes from the text and its
										// length via VoteStickerView.linesForLength, and then the
										// text itself is copied in.
										int lines = VoteStickerView.linesForLength(text, length);
										description.setMaxLines(lines);
										description.setText(text);
									}
								});
							}
						})
					.setResultListener(new MessageDialogFragment.ResultListener() {
						@Override public void onResult(MessageDialogFragment dialog,
													   boolean isPositive, boolean isCheckboxChecked) {
							if (!isPositive) {
								emitter.onError(new RuntimeException("Dialog was dismissed"));
							}
						}
					})
					.setPositiveButton(R.string.dialog_sticker_interactive_button_choose,
						new MessageDialogFragment.ClickListener() {
							@Override public void onClick(MessageDialogFragment dialog, int which) {
								View view = dialog.getCustomView();
								EditText input = (EditText) view
									.findViewById(R.id.editText_vote_interactive_description);
								// onNext followed by onCompleted is the one sequence toSingle
								// accepts as a value.
								emitter.onNext(input.getText().toString());
								emitter.onCompleted();
								dialog.dismiss();
							}
						})
					.setNegativeButton(R.string.dialog_cancel,
						MessageDialogFragment.NoOpClickListener.INSTANCE)
					.build();

				dialog.show(fragmentManager, "dialog_storyPicker");
			}
		}, Emitter.BackpressureMode.NONE).toSingle();
	}

}
