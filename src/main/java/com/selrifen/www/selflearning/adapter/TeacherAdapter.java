/*
 * Lays a teacher list out as rows of three, using a count that rounds up so the last row may hold
 * one, two or three teachers. Row p binds the teachers at 3p, 3p+1 and 3p+2 into three slots, each
 * showing the name and subject, a marker when getMaster() returns 1, and an avatar loaded from the
 * photo URL with a default image resource. setData only stores the list; ClassListAdapter calls
 * notifyDataSetChanged after setting it.
 */
package com.selrifen.www.selflearning.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.www.selflearning.R;
import com.selrifen.www.selflearning.data.entity.Teacher;
import com.selrifen.www.selflearning.util.DensityUtils;
import com.selrifen.www.selflearning.util.ImageLoader;

import java.util.List;

/**
 * 每行显示三位老师
 */
public class TeacherAdapter extends RecyclerView.Adapter<TeacherAdapter.TeacherViewHolder> {
    /**
     * Null until setData is called, and getItemCount then returns 0, so onBindViewHolder never
     * runs on a null list.
     */
    private List<Teacher> teachers;

    @Override
    public void onBindViewHolder(@NonNull TeacherViewHolder holder, int position) {
        // Slot 1 always has a teacher, since every row counted by getItemCount starts at an index
        // below the list size.
        Teacher t1 = teachers.get(position * 3);
        holder.name1.setText(t1.getRealName());
        holder.subject1.setText(t1.getSubjectName());
        // INVISIBLE rather than GONE keeps the marker's space, so the slot's layout does not shift
        // between teachers.
        holder.head1.setVisibility(t1.getMaster() == 1 ? View.VISIBLE : View.INVISIBLE);
        // The stored photo path is turned into a URL by DensityUtils.getPhotoUrl, and the default
        // student avatar resource is passed to ImageLoader alongside it.
        ImageLoader.loadUrl(DensityUtils.getPhotoUrl(t1.getPhotoPath()),
                holder.avatar1, R.mipmap.ic_avatar_default_student);
        // Only the last row may be short, so its second and third slots are bound only if those
        // teachers exist, and hidden otherwise; 7 teachers give 3 rows, with just index 6 on the last.
        if (position == getItemCount() - 1) {
            // Both directions are set because a recycled holder may still carry hidden slots; with
            // 8 teachers the last row is p = 2, slot 2 shows since 8 > 7 and slot 3 hides since 8
            // > 8 is false.
            holder.slot2.setVisibility(teachers.size() > 3 * position + 1 ? View.VISIBLE : View.INVISIBLE);
            holder.slot3.setVisibility(teachers.size() > 3 * position + 2 ? View.VISIBLE : View.INVISIBLE);
            // A hidden slot is not rebound, so it keeps text from an earlier bind, but it cannot
            // be seen.
            if (teachers.size() > 3 * position + 1) {
                Teacher t2 = teachers.get(position * 3 + 1);
                holder.name2.setText(t2.getRealName());
                holder.subject2.setText(t2.getSubjectName());
                holder.head2.setVisibility(t2.getMaster() == 1 ? View.VISIBLE : View.INVISIBLE);
                ImageLoader.loadUrl(DensityUtils.getPhotoUrl(t2.getPhotoPath()),
                        holder.avatar2, R.mipmap.ic_avatar_default_student);
            }
            if (teachers.size() > 3 * position + 2) {
                Teacher t3 = teachers.get(position * 3 + 2);
                holder.name3.setText(t3.getRealName());
                holder.subject3.setText(t3.getSubjectName());
                holder.head3.setVisibility(t3.getMaster() == 1 ? View.VISIBLE : View.INVISIBLE);
                ImageLoader.loadUrl(DensityUtils.getPhotoUrl(t3.getPhotoPath()),
                        holder.avatar3, R.mipmap.ic_avatar_default_student);
            }
        } else {
            // Both slots are shown again here because this holder may earlier have served a short
            // last row that hid them.
            holder.slot2.setVisibility(View.VISIBLE);
            holder.slot3.setVisibility(View.VISIBLE);
            // Indices 3p+1 and 3p+2 exist because any row before the last is full; with 7
            // teachers, row 1 binds indices 3, 4 and 5.
            Teacher t2 = teachers.get(position * 3 + 1);
            holder.name2.setText(t2.getRealName());
            holder.subject2.setText(t2.getSubjectName());
            holder.head2.setVisibility(t2.getMaster() == 1 ? View.VISIBLE : View.INVISIBLE);
            ImageLoader.loadUrl(DensityUtils.getPhotoUrl(t2.getPhotoPath()),
                    holder.avatar2, R.mipmap.ic_avatar_default_student);
            Teacher t3 = teachers.get(position * 3 + 2);
            holder.name3.setText(t3.getRealName());
            holder.subject3.setText(t3.getSubjectName());
            holder.head3.setVisibility(t3.getMaster() == 1 ? View.VISIBLE : View.INVISIBLE);
            ImageLoader.loadUrl(DensityUtils.getPhotoUrl(t3.getPhotoPath()),
                    holder.avatar3, R.mipmap.ic_avatar_default_student);
        }
    }

    @Override
    public int getItemCount() {
        // (size + 2) / 3 rounds up: 0 teachers give 0 rows, 3 give 1, 4 give 2 and 7 give 3.
        return teachers == null ? 0 : (teachers.size() + 2) / 3;
    }

    /**
     * Does not notify, so the caller must refresh the list after setting new data.
     */
    public void setData(List<Teacher> teachers) {
        this.teachers = teachers;
    }

    @NonNull
    @Override
    public TeacherViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_three_teacher, parent, false);
        return new TeacherViewHolder(v);
    }

    class TeacherViewHolder extends RecyclerView.ViewHolder {
        /**
         * Slots 2 and 3 are kept as whole containers so a short last row can hide them; slot 1 is
         * never hidden.
         */
        private final View slot2, slot3;
        private final ImageView avatar1, avatar2, avatar3, head1, head2, head3;
        private final TextView name1, name2, name3, subject1, subject2, subject3;

        public TeacherViewHolder(View itemView) {
            super(itemView);
            // All three slot layouts reuse the same child ids, so each child is looked up inside
            // its own slot container and not in itemView.
            View t1 = itemView.findViewById(R.id.layout_teacher_1);
            View t2 = itemView.findViewById(R.id.layout_teacher_2);
            View t3 = itemView.findViewById(R.id.layout_teacher_3);
            slot2 = t2;
            slot3 = t3;

            avatar1 = t1.findViewById(R.id.iv_teacher_avatar);
            avatar2 = t2.findViewById(R.id.iv_teacher_avatar);
            avatar3 = t3.findViewById(R.id.iv_teacher_avatar);
            head1 = t1.findViewById(R.id.iv_teacher_head);
            head2 = t2.findViewById(R.id.iv_teacher_head);
            head3 = t3.findViewById(R.id.iv_teacher_head);

            name1 = t1.findViewById(R.id.tv_teacher_name);
            name2 = t2.findViewById(R.id.tv_teacher_name);
            name3 = t3.findViewById(R.id.tv_teacher_name);
            subject1 = t1.findViewById(R.id.tv_teacher_subject);
            subject2 = t2.findViewById(R.id.tv_teacher_subject);
            subject3 = t3.findViewById(R.id.tv_teacher_subject);
        }
    }
}
