/*
 * Lists local images, music or videos from the hosting activity's media-server binder, picked by
 * the activity's mode, and sends a tapped item to ShareLinkActivity. Images are shown in two
 * levels: a root list of folders built by buildFolders, then the items of one folder. The adapter,
 * currentList, onItemClick and the back key all read atRootLevel and folderPosition to decide
 * which level is showing. The first resume for a type posts a delayed message that starts
 * UpdateMediaTask, which refreshes the binder off the UI thread and posts back to the handler to
 * rebind the list. Video and image thumbnails are requested from an AppListLoader, delivered to
 * the handler, kept in a BitmapCache keyed by media id and set on the visible row.
 */
package com.lanvitia.itvhelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvitia.device.AppListLoader;
import com.lanvitia.device.AppUtils;
import com.lanvitia.device.BitmapCache;
import com.lanvitia.device.ItemGroup;
import com.lanvitia.media.image.ImageItem;
import com.lanvitia.media.music.MusicItem;
import com.lanvitia.media.video.VideoItem;
import com.lanvitia.mediaserver.MediaServerServiceImpl;
import com.lanvitia.upnp.DeviceWrapper;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.support.model.item.Item;

public final class FileListFragment extends BaseMenuFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	protected ITVHelper itvApp = null;
	protected boolean resumePending = false;

	private View rootView = null;
	private ListView fileList = null;
	private FileListAdapter listAdapter = null;
	private List<Item> imageItems = null;
	private List<Item> musicItems = null;
	private List<Item> videoItems = null;

	// 1 = images, 2 = music, 3 = videos
	private int mediaType = 4;
	private LinearLayout progressBar = null;
	private TextView titleView = null;
	private TextView deviceNameView = null;
	private List<ItemGroup> folders = null;
	private boolean atRootLevel = true;
	private int folderPosition = -1;

	private AppListLoader thumbnailLoader = null;
	private BitmapCache thumbnailCache = null;

	private Device device = null;

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean handled = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Back leaves the fragment unless an image folder is open, in which case it only
				// returns to the folder list.
				if (atRootLevel || mediaType != 1) {
					if (activity != null) {
						activity.goBack();
						handled = true;
					}
				} else {
					atRootLevel = true;
					// Pending thumbnail deliveries are dropped because the handler applies them by
					// row position, which would now point into the folder list.
					handler.removeMessages(17825798);
					if (thumbnailLoader != null) {
						thumbnailLoader.clearQueue();
					}
					// clear image cache
					thumbnailCache.recycleAll();
					// Setting the same adapter again makes the ListView call getCount and getView
					// anew, now at root level, so the folder rows reappear.
					fileList.setAdapter(listAdapter);
					// Scrolls back to the folder just left; -1 means no folder has been chosen
					// yet.
					if (folderPosition >= 0) {
						fileList.setSelection(folderPosition);
					}
					handled = true;
				}
				break;

			default:
				break;
			}
		}

		return handled;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (activity != null) {
			itvApp = (ITVHelper) activity.getApplication();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.file_list, container, false);
		progressBar = (LinearLayout) rootView.findViewById(R.id.myItemListProgressBar);

		mediaType = activity.mode;

		titleView = (TextView) rootView.findViewById(R.id.title);
		titleView.setOnClickListener(this);
		deviceNameView = (TextView) rootView.findViewById(R.id.DeviceNameString);
		deviceNameView.setOnClickListener(this);
		device = AppUtils.getDevice();
		if (device != null) {
			deviceNameView.setText(DeviceWrapper.getFriendlyName(device) + " \u25bc");
		} else {
			deviceNameView.setText(R.string.no_connect);
		}
		// Any mode other than 2 or 3 takes the image branch.
		if (mediaType == 2) {
			titleView.setText(R.string.music_string);
		} else if (mediaType == 3) {
			titleView.setText(R.string.video_string);
		} else {
			// folders exists only in image mode; every use of it is behind a mediaType == 1 or a
			// not-at-root check, and atRootLevel turns false only in image mode.
			folders = new ArrayList<ItemGroup>();
			atRootLevel = true;
			folderPosition = -1;
			titleView.setText(R.string.picture_string);
		}

		fileList = (ListView) rootView.findViewById(R.id.FileList);
		fileList.setOnItemClickListener(this);
		// With the lists null, getCount returns 0, so the list stays empty behind the progress bar
		// until onResume or the update message fills it.
		imageItems = null;
		musicItems = null;
		videoItems = null;

		listAdapter = new FileListAdapter(activity);
		thumbnailCache = new BitmapCache();
		// onDestroyView stops the loader and nulls it, so a recreated view starts a fresh loader
		// thread here.
		if (thumbnailLoader == null) {
			thumbnailLoader = new AppListLoader();
			thumbnailLoader.start();
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops queued rescans, list refreshes and thumbnail deliveries so none of them runs
		// against this view after it is destroyed.
		handler.removeMessages(18874381);
		handler.removeMessages(18874385);
		handler.removeMessages(17825798);
		if (thumbnailLoader != null) {
			thumbnailLoader.stop();
			thumbnailLoader = null;
		}
		thumbnailCache.recycleAll();
	}

	@Override
	public void onPause() {
		resumePending = (resumePending ? false : false);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The rescanned flags live in AppUtils, so only the first resume per type triggers a
		// rescan 500 ms later; for example, opening music twice rescans once, then reads the
		// binder's list directly. On the rescan path the progress bar stays up until the update
		// message hides it.
		if (activity != null && activity.mediaServerBinder != null) {
			final MediaServerServiceImpl.LocalBinder binder = activity.mediaServerBinder;
			if (!AppUtils.isMusicRescanned() && mediaType == 2) {
				handler.sendEmptyMessageDelayed(18874381, 500);
				AppUtils.setMusicRescanned(true);
			} else if (!AppUtils.isVideoRescanned() && mediaType == 3) {
				handler.sendEmptyMessageDelayed(18874381, 500);
				AppUtils.setVideoRescanned(true);
			} else if (!AppUtils.isImageRescanned() && mediaType == 1) {
				handler.sendEmptyMessageDelayed(18874381, 500);
				AppUtils.setImageRescanned(true);
			} else {
				// Each type reads its own binder list.
				imageItems = binder.getImageItems();
				musicItems = binder.getMusicItems();
				videoItems = binder.getVideoItems();
				fileList.setAdapter(listAdapter);
				// The folder grouping is rebuilt from the fresh image list and the view reset to
				// the root level.
				if (mediaType == 1) {
					buildFolders();
					atRootLevel = true;
					folderPosition = 0;
				}
				progressBar.setVisibility(View.GONE);
			}
		}
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The device label is refreshed from AppUtils only when both the request and result codes
		// are 16.
		if (resultCode == 16 && requestCode == 16) {
			device = AppUtils.getDevice();
			if (device != null) {
				deviceNameView.setText(DeviceWrapper.getFriendlyName(device) + "\u25bc");
			} else {
				deviceNameView.setText(R.string.no_connect);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Tapping the title acts like back; tapping the device name opens DeviceListActivity for a
		// result handled in onActivityResult.
		if (view == titleView) {
			activity.goBack();
		} else if (view == deviceNameView) {
			Intent deviceListIntent = new Intent();
			deviceListIntent.setClass(activity, DeviceListActivity.class);
			startForResult(deviceListIntent);
		}
	}

	/**
	 * Returns the list the rows stand for: music or video by mode, otherwise the items of the open
	 * image folder. It returns null at image root level, where rows are folders, and callers treat
	 * null as empty.
	 */
	private List<Item> currentList() {
		if (mediaType == 2) {
			return musicItems;
		} else if (mediaType == 3) {
			return videoItems;
		} else if (!atRootLevel) {
			return folders.get(folderPosition).items;
		}
		return null;
	}

	/**
	 * Holds no data of its own: every call reads the fragment's mode, level and lists, so a change
	 * shows once the adapter is set on fileList again. getItem returns the position itself; rows
	 * are resolved through currentList.
	 */
	private final class FileListAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FileListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int count = 0;
			// Example: at root with 3 folders the count is 3; inside a folder of 12 images it is
			// 12.
			if (atRootLevel && mediaType == 1) {
				count = folders.size();
			} else {
				List<Item> items = currentList();
				count = items == null ? 0 : items.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// Rows are recycled with a ViewHolder in the tag; the handler reads the same tag to
			// swap in a loaded thumbnail.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.FileName);
				viewHolder.iconView = (ImageView) convertView.findViewById(R.id.FileIcon);
				viewHolder.sizeView = (TextView) convertView.findViewById(R.id.FileSize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (viewHolder != null) {
				if (atRootLevel && mediaType == 1) {
					if (position < folders.size()) {
						ItemGroup folder = folders.get(position);
						if (folder != null) {
							viewHolder.nameView.setText(folder.title);
							viewHolder.iconView.setImageResource(R.drawable.image_folder);
							// Shows the folder's item count after the total label and a colon,
							// e.g. 12 images gives the label followed by ":12".
							String str = getResources().getString(R.string.total_string) + ":" + Integer.toString(folder.items.size());
							viewHolder.sizeView.setText(str);
						}
					}
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;

					List<Item> items = currentList();
					if (items != null) {
						if (position < items.size()) {
							Item item = items.get(position);
							if (item != null) {
								viewHolder.nameView.setText(item.getTitle());

								// Music rows always keep the default icon; no thumbnail is
								// requested.
								if (mediaType == 2) {
									viewHolder.iconView.setImageResource(R.drawable.default_music);
									if (item instanceof MusicItem) {
										String sizeStr = AppUtils.formatFileSize(((MusicItem) item).getSize());
										viewHolder.sizeView.setText(sizeStr);
									}
								} else if (mediaType == 3) {
									if (item instanceof VideoItem) {
										String sizeStr = AppUtils.formatFileSize(((VideoItem) item).getSize());
										viewHolder.sizeView.setText(sizeStr);

										// thumbnails only for videos under 100 MB
										if (((VideoItem) item).getSize() < 100 * 1024 * 1024) {
											long videoId = ((VideoItem) item).getMediaId();
											// The key is the media id as a decimal string, the
											// same key the handler stores under.
											Bitmap bitmap = thumbnailCache.getBitmap(Long.toString(videoId));
											if (bitmap != null) {
												viewHolder.iconView.setImageBitmap(bitmap);
											} else {
												// The placeholder stays until the loader delivers;
												// the row position is passed so the handler can find
												// this row later.
												viewHolder.iconView.setImageResource(R.drawable.default_movie);
												if (thumbnailLoader != null) {
													thumbnailLoader.loadThumbnail(activity, handler, "Video.Thumbnails", videoId, position);
												}
											}
										} else {
											viewHolder.iconView.setImageResource(R.drawable.default_movie);
										}
									}
								} else if (mediaType == 1) {
									if (item instanceof ImageItem) {
										String sizeStr = AppUtils.formatFileSize(((ImageItem) item).getSize());
										viewHolder.sizeView.setText(sizeStr);

										long imageId = ((ImageItem) item).getMediaId();
										Bitmap bitmap = thumbnailCache.getBitmap(Long.toString(imageId));
										if (bitmap != null) {
											viewHolder.iconView.setImageBitmap(bitmap);
										} else {
											viewHolder.iconView.setImageResource(R.drawable.image_icon);
											if (thumbnailLoader != null) {
												thumbnailLoader.loadThumbnail(activity, handler, "Images.Thumbnails", imageId, position);
											}
										}
									}
								}
							}
						}
					}
				}
			}

			return convertView;
		}

		public final class ViewHolder {
			TextView nameView;
			ImageView iconView;
			TextView sizeView;
		}
	}

	/**
	 * Refreshes the binder's list for the current mode on a background thread, replaces the
	 * matching list field, then posts the list-updated message after 100 ms so rebinding happens
	 * on the handler's thread.
	 */
	final class UpdateMediaTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			Log.d("test", "=>doInBackground:update media");
			if (mediaType == 2) {
				if (activity != null && activity.mediaServerBinder != null) {
					activity.mediaServerBinder.refreshMusic();
				}
				musicItems = activity.mediaServerBinder.getMusicItems();
			} else if (mediaType == 3) {
				if (activity != null && activity.mediaServerBinder != null) {
					activity.mediaServerBinder.refreshVideos();
				}
				videoItems = activity.mediaServerBinder.getVideoItems();
			} else {
				if (activity != null && activity.mediaServerBinder != null) {
					activity.mediaServerBinder.refreshImages();
				}
				imageItems = activity.mediaServerBinder.getImageItems();
			}
			handler.sendEmptyMessageDelayed(18874385, 100);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * A no-argument Handler binds to the Looper of the thread creating the fragment; the list and
	 * progress-bar changes below rely on that being the UI thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				super.handleMessage(msg);
				break;

			// rescan the media
			case 18874381:
				final UpdateMediaTask updateMedia = new UpdateMediaTask();
				// The single empty-string argument is ignored by doInBackground.
				updateMedia.execute(new String[] { "" });
				break;

			// media lists were updated
			case 18874385:
				Log.d("iTVHelper", "==========>HomeSharedCommonID.HOMESHARED_UPDATE_LIST_MESSAGE");
				if (mediaType == 1) {
					buildFolders();
					atRootLevel = true;
					folderPosition = 0;
				}
				// Rebinding the adapter makes the list read the new lists; hiding the progress bar
				// ends the rescan shown since onResume.
				fileList.setAdapter(listAdapter);
				progressBar.setVisibility(View.GONE);
				break;

			// a thumbnail was loaded
			case 17825798:
				// Only messages with arg1 of 36865 are handled as a bitmap delivery; arg2 is read
				// as the row position that getView passed to the loader.
				if (msg.arg1 == 36865) {
					final Bitmap cachedBitmap = (Bitmap) msg.obj;
					if (cachedBitmap != null) {
						final int position = msg.arg2;
						final List<Item> items = currentList();
						if (items != null && position < items.size()) {
							final Item item = items.get(position);
							long mediaId = 0;
							if (item instanceof VideoItem) {
								mediaId = ((VideoItem) item).getMediaId();
							} else if (item instanceof ImageItem) {
								mediaId = ((ImageItem) item).getMediaId();
							}

							Bitmap newBitmap = null;
							if (mediaId != 0) {
								// If the cache refuses the bitmap, it is recycled and whatever the
								// cache already holds for that id is shown instead, if anything. A
								// media id of 0, as for items that are neither video nor image,
								// skips caching and the row update.
								if (!thumbnailCache.putBitmap(cachedBitmap, Long.toString(mediaId))) {
									if (!cachedBitmap.isRecycled()) {
										cachedBitmap.recycle();
									}
									newBitmap = thumbnailCache.getBitmap(Long.toString(mediaId));
								} else {
									newBitmap = cachedBitmap;
								}
							}

							if (newBitmap != null) {
								// Converts the adapter position to a child index; rows scrolled
								// out of view have no child and pick up the cached bitmap on their
								// next getView.
								final int firstPosition = fileList.getFirstVisiblePosition();
								final int idx = position - firstPosition;
								if (idx >= 0) {
									final View v = fileList.getChildAt(idx);
									if (v != null) {
										FileListAdapter.ViewHolder viewTag = (FileListAdapter.ViewHolder) v.getTag();
										if (viewTag != null) {
											viewTag.iconView.setImageBitmap(newBitmap);
										}
									}
								}
							}
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Groups imageItems into folders by folder path, titled by the album of the first item seen
	 * for that path. Non-image items are skipped. Each item is compared against every group.
	 * Requires imageItems and folders to be non-null; the grouping starts from an empty list.
	 */
	private void buildFolders() {
		folders.clear();
		for (int i = 0; i < imageItems.size(); i++) {
			Item item = imageItems.get(i);
			if (item instanceof ImageItem) {
				final ImageItem imageItem = (ImageItem) item;
				String dir = imageItem.getFolderPath();
				String title = imageItem.getAlbum();

				boolean found = false;
				int j = 0;

				// Stops at the first group with the same path, so j is that group's index when
				// found is true. Example: paths /a, /b, /a give two groups, /a holding two items.
				for (j = 0; j < folders.size(); j++) {
					if (folders.get(j).summary.equals(dir)) {
						found = true;
						break;
					}
				}

				if (found) {
					ItemGroup folder = folders.get(j);
					folder.addItem(item);
				} else {
					ItemGroup newFolder = new ItemGroup();
					newFolder.title = title;
					newFolder.summary = dir;
					newFolder.addItem(item);
					folders.add(newFolder);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// At image root a tap opens that folder by switching level and rebinding; elsewhere it
		// shares the tapped item.
		if (atRootLevel && mediaType == 1) {
			atRootLevel = false;
			folderPosition = position;
			fileList.setAdapter(listAdapter);
		} else {
			List<Item> items = currentList();
			if (items != null && position < items.size()) {
				Item item = items.get(position);

				// The stream URI and MIME type come from the item's kind; an item of any other
				// kind gets an intent with neither.
				Intent intent = new Intent();
				if (item instanceof MusicItem) {
					intent.putExtra(Intent.EXTRA_STREAM, ((MusicItem) item).getUri());
					intent.setType(((MusicItem) item).getMimeType().toString());
				} else if (item instanceof VideoItem) {
					intent.putExtra(Intent.EXTRA_STREAM, ((VideoItem) item).getUri());
					intent.setType(((VideoItem) item).getMimeType().toString());
				} else if (item instanceof ImageItem) {
					intent.putExtra(Intent.EXTRA_STREAM, ((ImageItem) item).getUri());
					intent.setType(((ImageItem) item).getMimeType().toString());
				}
				intent.putExtra("FROM_SHARED", false);
				intent.setClass(activity, ShareLinkActivity.class);
				startActivity(intent);
			}
		}
	}
}
