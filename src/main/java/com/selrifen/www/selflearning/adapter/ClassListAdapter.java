/*
 * Shows a vertical list of classes, each row holding a horizontal, snapping list of that class's
 * teachers through a nested TeacherAdapter. One class is marked as selected by its id, and each
 * row's teacher scroll offset is remembered by adapter position so a rebound row returns to where
 * it was left. setData only stores the list and the selected id, so the caller must notify
 * afterwards. A row click moves the selection, redraws the old and new rows and reports the
 * clicked position to the listener.
 */
package com.selrifen.www.selflearning.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.selrifen.www.selflearning.R;
import com.selrifen.www.selflearning.data.entity.SchoolClass;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 班级列表，每个班级横向展示其老师
 */
public class ClassListAdapter extends RecyclerView.Adapter<ClassListAdapter.ClassViewHolder> {
    /**
     * Null until setData is called; getItemCount then returns 0, so no row is bound.
     */
    private List<SchoolClass> classes;
    /**
     * Selection is kept by class id, not position, and compared with TextUtils.equals, where two
     * nulls count as equal.
     */
    private String selectedClassId;
    /**
     * Position of the selected row as last seen while binding; the click handler redraws it so the
     * old check mark goes away. Starts at 0.
     */
    private int selectedPosition;
    /**
     * Called with the clicked row's adapter position; its Unit result is ignored.
     */
    private Function1<Integer, Unit> classSelectedListener;
    // 记录每个班级老师列表的滚动位置
    private HashMap<Integer, Integer> scrollPositions = new HashMap<>();

    @Override
    public int getItemCount() {
        return classes == null ? 0 : classes.size();
    }

    public void setOnClassSelectedListener(Function1<Integer, Unit> classSelectedListener) {
        this.classSelectedListener = classSelectedListener;
    }

    @NonNull
    @Override
    public ClassViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_class_list, parent, false);
        return new ClassViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ClassViewHolder holder, int position) {
        // The cast holds because every ClassViewHolder installs a TeacherAdapter in its
        // constructor.
        TeacherAdapter teacherAdapter = (TeacherAdapter) holder.teacherList.getAdapter();
        SchoolClass schoolClass = classes.get(position);
        teacherAdapter.setData(schoolClass.getTeacherList());
        // With no saved entry the row has never settled after a scroll, so its teacher list starts
        // at the first group of three.
        Integer savedPosition = scrollPositions.get(position);
        holder.teacherList.scrollToPosition(savedPosition == null ? 0 : savedPosition);
        holder.teacherList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                super.onScrollStateChanged(recyclerView, state);
                // The offset is saved only once scrolling stops, keyed by the holder's current
                // adapter position rather than the position captured at bind time.
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    scrollPositions.put(holder.getAdapterPosition(), firstVisibleItem);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // setData on the inner adapter does not notify by itself, so this refresh is what makes
        // the row show this class's teachers.
        teacherAdapter.notifyDataSetChanged();
        holder.className.setText(schoolClass.getClassName());
        holder.classTime.setText(schoolClass.getDate());

        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
        // the selection moves.
        holder.selectIcon.setVisibility(TextUtils.equals(selectedClassId, schoolClass.getClassId()) ?
                View.VISIBLE : View.INVISIBLE);
        // Recording the position here is how the next click knows which row still shows the old
        // check mark.
        if (TextUtils.equals(selectedClassId, schoolClass.getClassId())) {
            selectedPosition = position;
        }
        // Example: row 2 is selected and row 5 is clicked; the id becomes row 5's, rows 2 and 5
        // rebind, row 2 hides its icon, and row 5 shows it and sets selectedPosition to 5.
        holder.itemView.setOnClickListener(v -> {
            selectedClassId = schoolClass.getClassId();
            notifyItemChanged(selectedPosition);
            notifyItemChanged(position);
            if (classSelectedListener != null) {
                classSelectedListener.invoke(position);
            }
        });
    }

    /**
     * Does not notify, and the saved scroll offsets are kept, so they apply by position to the new
     * list.
     */
    public void setData(@org.jetbrains.annotations.Nullable List<SchoolClass> classes, String selectedClassId) {
        this.classes = classes;
        this.selectedClassId = selectedClassId;
    }

    class ClassViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView teacherList;
        private final ImageView selectIcon;
        private final TextView className, classTime;

        public ClassViewHolder(View itemView) {
            super(itemView);
            teacherList = itemView.findViewById(R.id.rv_item_class);
            selectIcon = itemView.findViewById(R.id.iv_item_class_select);
            className = itemView.findViewById(R.id.tv_class_name);
            classTime = itemView.findViewById(R.id.tv_class_time);

            // Each item in this horizontal list is a group of three teachers, and the
            // LinearSnapHelper settles scrolling on one group.
            teacherList.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            teacherList.setAdapter(new TeacherAdapter());
            new LinearSnapHelper().attachToRecyclerView(teacherList);
        }
    }
}
