/*
 * Draws the registration steps as a list with a checkbox per step. Steps before currentStep are
 * checked, the step at currentStep keeps its normal text colour, and the text of every other step
 * is greyed out.
 */
package com.soltanor.driver.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soltanor.driver.R;

public class RegisterAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    String[] objects;
    /**
     * Zero-based index of the active step, fixed at construction.
     */
    int currentStep;

    public RegisterAdapter(Context context, String[] steps, int currentStep) {
        ctx = context;
        objects = steps;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.currentStep = currentStep;
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.length;
    }

    // элемент по позиции
    @Override
    public String getItem(int position) {
        return objects[position];
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = lInflater.inflate(R.layout.activity_register_listitem, parent, false);



        String step = getItem(position);


        // title and tvPrice below are the same TextView, found twice by the same id.
        TextView title = view.findViewById(R.id.tvPrice);
        title.setText(step);

        CheckBox stepBox = view.findViewById(R.id.cbBox);
        TextView tvPrice = view.findViewById(R.id.tvPrice);
        stepBox.setTag(position);

        // With currentStep 2, rows 0 and 1 are checked and grey, row 2 is unchecked in the default
        // colour, and rows from 3 on are unchecked and grey.
        if (position != currentStep) {
            tvPrice.setTextColor(Color.LTGRAY);
        }

        if (position < currentStep) {
            stepBox.setChecked(true);
        } else {
            stepBox.setChecked(false);
        }


       // Returning true consumes every touch, so the user cannot toggle the box; its checked state
       // comes only from currentStep.
       stepBox.setOnTouchListener(new View.OnTouchListener() {
           public boolean onTouch(View v, MotionEvent event) {
               v.setBackgroundColor(Color.TRANSPARENT);
               return true;
           }
       });

        return view;
    }

}
