/*
 * Fills one designer's row of views. The constructor keeps the portrait image, four text views and
 * five star images, and reads the three label strings from resources once. SetDesignerItem then
 * writes a given designer into every one of those views, so the same holder can be reused for
 * another designer.
 */
package com.cq2.cq2reservation;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class DesignerItemView {
    public ImageView imageDesigner;
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public TextView text4;
    public ImageView[] imageStars;
    private String today_work;
    private String name;
    private String sex;

    public DesignerItemView(Context context,
                            ImageView view_image,
                            TextView view_text1,
                            TextView view_text2,
                            TextView view_text3,
                            TextView view_text4,
                            ImageView view_star1,
                            ImageView view_star2,
                            ImageView view_star3,
                            ImageView view_star4,
                            ImageView view_star5) {

        imageDesigner = view_image;
        text1 = view_text1;
        text2 = view_text2;
        text3 = view_text3;
        text4 = view_text4;
        today_work = context.getString(R.string.today_work);
        name = context.getString(R.string.name);
        sex = context.getString(R.string.sex);
        imageStars = new ImageView[5];
        imageStars[0] = view_star1;
        imageStars[1] = view_star2;
        imageStars[2] = view_star3;
        imageStars[3] = view_star4;
        imageStars[4] = view_star5;
    }

    public void SetDesignerItem(Context context, Designer designer) {
        Glide.with(context).load(designer.ImageUrl)
                .placeholder(R.drawable.persion)
                .transform(new GlideCircleTransform(context))
                .into(imageDesigner);

        // Sex comes from the second character of PersonID, so PersonID needs at least two
        // characters. A digit '1' means male and any other digit female. Among non-digits, 'A' or
        // 'C' means male and anything else female.
        if (Character.isDigit(designer.PersonID.charAt(1)) == true) {
            if (designer.PersonID.charAt(1) == '1')  // 1:male
                text1.setText(sex + " : " + "男");
            else
                text1.setText(sex + " : " + "女");
        } else if (designer.PersonID.charAt(1) == 'A' || designer.PersonID.charAt(1) == 'C') {  // A:男, C:男
            text1.setText(sex + " : " + "男");
        } else {
            text1.setText(sex + " : " + "女");
        }

        text2.setText(name + " : " + designer.Name);
        // The label appears only when todayWork is exactly "I". Otherwise text3 is cleared so a
        // reused row does not keep an earlier designer's label, and text4 is cleared the same way.
        if (designer.todayWork.equals("I"))
            text3.setText(today_work);
        else
            text3.setText("");
        text4.setText("");

        for (int n = 0; n < imageStars.length; n++) {
            // Star n is lit when n < grade - 0.5. For example, grade 3.5 lights stars 0 to 2 (3 <
            // 3.0 fails), grade 3.6 lights four, and a grade of 0.5 or less lights none.
            if (n < (designer.grade - 0.5))
                imageStars[n].setImageResource(R.drawable.star);
            else
                imageStars[n].setImageResource(R.drawable.star_disable);
        }
    }
}
