/*
 * Binds a list of User records to Explore rows. onCreateViewHolder inflates item_explore_user, and
 * ViewHolder looks up its two views once per inflated row. onBindViewHolder fills a row and sets a
 * click that starts ProfileActivity with that user's id. The adapter keeps the caller's list
 * object, so the list and getItemCount stay in step. After changing the list, the owner must call
 * one of RecyclerView's notify methods before the rows update.
 */
package com.evronia.two.chatapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evronia.two.chatapp.R;
import com.evronia.two.chatapp.activities.ProfileActivity;
import com.evronia.two.chatapp.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Explore's rows: a user's publicName and picture. A tap opens that user's profile.
 */
public class ExploreFriendsAdapter extends RecyclerView.Adapter<ExploreFriendsAdapter.ViewHolder> {
    Context context;
    ArrayList<User> users;

    public ExploreFriendsAdapter(Context context, ArrayList<User> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the parent's layout params apply, while RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_explore_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The user is final so that the click listener below can capture it.
        final User user = users.get(position);
        holder.publicName.setText(user.getPublicName());
        // "null" is the stored text for a user without a picture.
        if (user.getImage() == null || user.getImage().equals("null")) {
            // Both branches set the image. A recycled row would otherwise keep the previous user's
            // picture.
            holder.userImg.setImageResource(R.drawable.user);
        } else {
            Picasso.with(context).load(user.getImage()).placeholder(R.drawable.user).into(holder.userImg);
        }
        // The listener is replaced on each bind, so a recycled row opens the user it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileActivity.class);
                // The key must match the "userid" that ProfileActivity reads.
                intent.putExtra("userid", user.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Static, so the holder keeps no reference to the adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView userImg;
        TextView publicName;

        ViewHolder(View itemView) {
            super(itemView);
            userImg = itemView.findViewById(R.id.user_img);
            publicName = itemView.findViewById(R.id.public_name);
        }
    }
}
