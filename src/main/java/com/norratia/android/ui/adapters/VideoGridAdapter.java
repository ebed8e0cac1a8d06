/*
 * Supplies grid cells for videos, each filled from one VideoModel: a colour block parsed from the
 * author's profile colour, the title, an optional author name and a view count from a plural
 * string. Taps go to the listeners given at construction, which are set on each cell with its
 * video as the tag, or to the grid's own item listeners when none is given.
 */
package com.norratia.android.ui.adapters;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norratia.android.server.model.sdk.VideoModel;

import app.util.CommonUtils;

import java.util.List;

/**
 * Grid cells for a list of videos: a block in the author's profile colour standing in for the
 * thumbnail, then the title, the author's name and the view count. The caller's list is used as
 * is and changed by the caller in place.
 */
public final class VideoGridAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The list is held, not copied, so the caller must call notifyDataSetChanged after changing
     * it.
     */
    private final List<VideoModel> videos;
    private final boolean hideAuthor;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    /**
     * Resource ids and the placeholder colour are looked up by name once per adapter.
     */
    private final int cellLayout = CommonUtils.getResourceId("layout", "z_norratia_item_video");
    private final int thumbnailId = CommonUtils.getResourceId("id", "videoCellThumbnail");
    private final int titleId = CommonUtils.getResourceId("id", "videoCellTitle");
    private final int authorId = CommonUtils.getResourceId("id", "videoCellAuthor");
    private final int viewsId = CommonUtils.getResourceId("id", "videoCellViews");
    private final int placeholderColor = CommonUtils.getColorResource("norratiaVideoCellPlaceholder");

    /**
     * hideAuthor leaves the author's name out (for a grid of one player's videos). The listeners,
     * when not null, are set on every cell, whose tag is then its VideoModel; with null the grid's
     * own item listeners get the taps.
     */
    public VideoGridAdapter(FragmentActivity activity, List<VideoModel> videos, boolean hideAuthor,
            View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.inflater = LayoutInflater.from(activity);
        this.videos = videos;
        this.hideAuthor = hideAuthor;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /** The video at position, or null for a position outside the data (such as a footer). */
    public VideoModel getVideo(int position) {
        return (position >= 0 && position < videos.size()) ? videos.get(position) : null;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoModel getItem(int position) {
        // getItem uses the same bounds check as getVideo, so a footer position gives null rather
        // than an exception.
        return getVideo(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells keep their earlier values, so every view below is set on each bind.
        View cell = (convertView != null) ? convertView : inflater.inflate(cellLayout, parent, false);
        // videos.get throws for a position outside the list, unlike getVideo.
        VideoModel video = videos.get(position);

        // The placeholder stays when there is no user, no colour, or a colour the parser rejects.
        int color = placeholderColor;
        if (video.user != null && video.user.profile_color != null) {
            try {
                // Color.parseColor accepts #RRGGBB, #AARRGGBB and a fixed set of colour names, and
                // throws IllegalArgumentException for anything else.
                color = Color.parseColor(video.user.profile_color);
            } catch (IllegalArgumentException e) {
                // Invalid color; keep the placeholder.
            }
        }
        cell.findViewById(thumbnailId).setBackgroundColor(color);

        ((TextView) cell.findViewById(titleId)).setText(video.title);
        TextView author = (TextView) cell.findViewById(authorId);
        // Visibility is set in both branches, so a recycled cell that hid the author shows it
        // again.
        if (hideAuthor || video.user == null) {
            author.setVisibility(View.GONE);
        } else {
            author.setText(video.user.username);
            author.setVisibility(View.VISIBLE);
        }
        ((TextView) cell.findViewById(viewsId)).setText(CommonUtils.getPluralString(
                "norratiaVideoCellViews", video.view_count, video.view_count));

        // Setting a listener makes the cell take its taps, so only given listeners are set.
        if (clickListener != null || longClickListener != null) {
            // The tag lets a shared listener find the tapped video from the view alone.
            cell.setTag(video);
            if (clickListener != null) {
                cell.setOnClickListener(clickListener);
            }
            if (longClickListener != null) {
                cell.setOnLongClickListener(longClickListener);
            }
        }
        return cell;
    }
}
