/*
 * Feeds a RecyclerView with up to four sections: the user's own account row, an optional header
 * plus one row per recommended account, an invites header, and one row per invite method.
 * getItemTypeAndIndex turns an adapter position into a section and an index within that section's
 * list. getItemViewType, onBindViewHolder and getItemCount all rely on that mapping, so changing
 * the layout means changing all of them together. View types are enum ordinals, which
 * onCreateViewHolder maps back to the enum to pick a layout and holder. Data comes in only through
 * the two addAll methods, which append and refresh the whole list.
 */
package com.obtazo.nemo.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.nemo.NemoManagers;
import com.obtazo.nemo.R;
import com.obtazo.nemo.analytics.AnalyticsServices;
import com.obtazo.nemo.analytics.IAnalyticsService;
import com.obtazo.nemo.friend.model.Account;
import com.obtazo.nemo.model.account.AccountDto;
import com.obtazo.nemo.timeline.TimelineActivity;
import com.obtazo.volley.toolbox.CircleNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Recommended accounts; the recommended section exists only while this list is non-empty.
     */
    private List<AccountDto> pals;
    /**
     * Rows for the invite-methods section, bound in list order after the invites header.
     */
    private List<InviteData> inviteDatas;

    /**
     * The order of the constants sets the int view types, because getItemViewType returns each
     * one's ordinal.
     */
    private enum ViewType {
        MY_ACCOUNT,
        RECOMMENDED_HEADER,
        RECOMMENDED_PALS,
        INVITES_HEADER,
        INVITES_METHODS;
    }

    public InviteFriendAdapter() {
        pals = new ArrayList<>();
        inviteDatas = new ArrayList<>();
    }

    /**
     * With 2 pals and 3 invite rows: 0 is MY_ACCOUNT, 1 the recommended header, 2 and 3 are pals 0
     * and 1, 4 (pals.size() + 2) is the invites header, and 5 to 7 give invite indexes 5 - 2 - 3 =
     * 0 up to 2. With no pals: 0 is MY_ACCOUNT, 1 the invites header, and 2 onward are invite
     * indexes position - 2. The index stored for header rows is not read when binding.
     */
    private Pair<ViewType, Integer> getItemTypeAndIndex(int position) {
        if (position == 0) {
            return new Pair<>(ViewType.MY_ACCOUNT, position);
        } else if (hasRcommendPals()) {
            if (position == 1) return new Pair<>(ViewType.RECOMMENDED_HEADER, 0);
            else if (position < (pals.size() + 2)) return new Pair<>(ViewType.RECOMMENDED_PALS, position - 2);
            else if (position == (pals.size() + 2)) return new Pair<>(ViewType.INVITES_HEADER, 1);
            else return new Pair<>(ViewType.INVITES_METHODS, position - pals.size() - 3);
        } else {
            if (position == 1) return new Pair<>(ViewType.INVITES_HEADER, 1);
            else return new Pair<>(ViewType.INVITES_METHODS, position - 2);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItemTypeAndIndex(position).first.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder viewHolder = null;
        // values()[type] reverses the ordinal from getItemViewType, so each type gets the holder
        // class that onBindViewHolder casts to.
        switch (ViewType.values()[type]) {
            case MY_ACCOUNT:
                View myView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pp_friend, viewGroup, false);
                viewHolder = new MyAccountViewHolder(myView);
                break;
            case RECOMMENDED_HEADER:
                View recommendHeader = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_invite_friend_header_item, viewGroup, false);
                viewHolder = new HeaderViewHolder(recommendHeader);
                break;
            case RECOMMENDED_PALS:
                View palView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pp_friend, viewGroup, false);
                viewHolder = new RecommendPalViewHolder(palView);
                break;
            case INVITES_HEADER:
                View inviteHeader = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_invite_friend_header_item, viewGroup, false);
                viewHolder = new HeaderViewHolder(inviteHeader);
                break;
            case INVITES_METHODS:
                View methodView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_invite_friend_item, viewGroup, false);
                viewHolder = new InviteViewHolder(methodView);
                break;
            default:
                // Reached only for a type that is not one of the enum's values.
                throw new IllegalStateException();
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The same mapping as getItemViewType, so the cast below matches the holder made for this
        // position.
        Pair<ViewType, Integer> typeAndIndex = getItemTypeAndIndex(position);
        switch (typeAndIndex.first) {
            case MY_ACCOUNT:
                MyAccountViewHolder myAccountViewHolder = (MyAccountViewHolder) holder;
                myAccountViewHolder.bind();
                break;
            case RECOMMENDED_HEADER:
                HeaderViewHolder recommendHeaderViewHolder = (HeaderViewHolder) holder;
                recommendHeaderViewHolder.bind(R.string.invite_recommend_pals);
                break;
            case RECOMMENDED_PALS:
                RecommendPalViewHolder palViewHolder = (RecommendPalViewHolder) holder;
                palViewHolder.bind(pals.get(typeAndIndex.second));
                break;
            case INVITES_HEADER:
                HeaderViewHolder inviteHeaderViewHolder = (HeaderViewHolder) holder;
                inviteHeaderViewHolder.bind(R.string.invite_search_pals);
                break;
            case INVITES_METHODS:
                InviteViewHolder inviteViewHolder = (InviteViewHolder) holder;
                inviteViewHolder.bind(inviteDatas.get(typeAndIndex.second));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // 3 counts the own-account row and both headers; 2 counts the own-account row and the
        // invites header. For example, 2 pals and 3 invite rows give 8 rows, and no pals with 3
        // invite rows gives 5.
        return hasRcommendPals() ? pals.size() + inviteDatas.size() + 3 : inviteDatas.size() + 2;
    }

    /**
     * Appends without removing duplicates; calling it twice with the same list shows each row
     * twice. The full refresh is needed because rows shift position when lists grow.
     */
    public void addAllInviteDatas(List<InviteData> datas) {
        this.inviteDatas.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * Adding the first pals inserts the recommended header and moves every later row down, which
     * the full refresh covers.
     */
    public void addAllRecommendPals(List<AccountDto> accountDtos) {
        pals.addAll(accountDtos);
        notifyDataSetChanged();
    }

    /**
     * The only test for whether the recommended section exists; the position mapping and the item
     * count both depend on it.
     */
    private boolean hasRcommendPals() {
        return !pals.isEmpty();
    }

    static class MyAccountViewHolder extends RecyclerView.ViewHolder {

        TextView nickname;
        CircleNetworkImageView image;

        public MyAccountViewHolder(View itemView) {
            super(itemView);
            nickname = (TextView) itemView.findViewById(R.id.itemFriendNameTextView);
            image = (CircleNetworkImageView) itemView.findViewById(R.id.itemFriendIconImageView);
        }

        /**
         * Reads nickname and uid from pref on every bind, so the row shows the current stored
         * values.
         */
        public void bind() {
            nickname.setText(NemoManagers.pref.getNickname());
            // The icon URL is built from the uid through Account's remote key path, so no URL is
            // stored per account.
            String iconUrl = Account.createIconRemoteKeyPath(NemoManagers.pref.getUid()).toPublicUrl();
            image.setImageUrl(iconUrl, NemoManagers.imageLoader);
            Context context = itemView.getContext();
            // Setting the listener on each bind replaces any listener a recycled holder had.
            itemView.setOnClickListener((View view) -> {
                AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.pals_tab_me);
                context.startActivity(TimelineActivity.createIntent(context, NemoManagers.pref.getUid()));
            });
        }
    }

    static class RecommendPalViewHolder extends RecyclerView.ViewHolder {

        TextView nickname;
        CircleNetworkImageView image;

        public RecommendPalViewHolder(View itemView) {
            super(itemView);
            this.nickname = (TextView) itemView.findViewById(R.id.itemFriendNameTextView);
            this.image = (CircleNetworkImageView) itemView.findViewById(R.id.itemFriendIconImageView);
        }

        /**
         * The click opens that account's timeline and passes recommend_pal as the source to
         * TimelineActivity.createIntent.
         */
        public void bind(AccountDto accountDto) {
            nickname.setText(accountDto.getNickname());
            String iconUrl = Account.createIconRemoteKeyPath(accountDto.getUid()).toPublicUrl();
            image.setImageUrl(iconUrl, NemoManagers.imageLoader);
            Context context = itemView.getContext();
            itemView.setOnClickListener((View view) -> {
                context.startActivity(TimelineActivity.createIntent(context, accountDto.getUid(), IAnalyticsService.InviteFriendFrom.recommend_pal));
            });
            AnalyticsServices.getInstance().enterTimeline(IAnalyticsService.EnterTimelineFrom.pals_tab_recommend);
        }
    }

    static class InviteViewHolder extends RecyclerView.ViewHolder {

        TextView inviteFriendTextView;
        ImageView inviteFriendImageView;

        public InviteViewHolder(View itemView) {
            super(itemView);
            this.inviteFriendTextView = (TextView) itemView.findViewById(R.id.inviteFriendTextView);
            this.inviteFriendImageView = (ImageView) itemView.findViewById(R.id.inviteFriendImageView);
        }

        /**
         * The row shows exactly what the InviteData carries; what a tap does comes from the data's
         * own listener.
         */
        public void bind(InviteData data) {
            inviteFriendTextView.setText(data.inviteText);
            inviteFriendImageView.setImageDrawable(data.iconDrawable);
            itemView.setOnClickListener(data.listener);
        }
    }

    /**
     * Used for both section headers; only the title string differs between them.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView headerText;
        private final View moreBtn;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.headerText);
            moreBtn = itemView.findViewById(R.id.moreBtn);
        }

        /**
         * Hides moreBtn on each bind, because a recycled holder may have been bound earlier with
         * the button visible.
         */
        public void bind(@StringRes int stringId) {
            headerText.setText(stringId);
            moreBtn.setVisibility(View.GONE);
        }

        /**
         * Shows moreBtn and sets its listener; onBindViewHolder uses only the one-argument bind.
         */
        public void bind(@StringRes int stringId, View.OnClickListener onMoreClickListener) {
            headerText.setText(stringId);
            moreBtn.setVisibility(View.VISIBLE);
            moreBtn.setOnClickListener(onMoreClickListener);
        }
    }

    /**
     * Holds one invite row: its icon, text and click action, fixed when the row is built and read
     * directly by InviteViewHolder.
     */
    public static class InviteData {

        final Drawable iconDrawable;
        final String inviteText;
        final View.OnClickListener listener;

        public InviteData(Drawable iconDrawable, String inviteText, View.OnClickListener listener) {
            this.iconDrawable = iconDrawable;
            this.inviteText = inviteText;
            this.listener = listener;
        }
    }
}
