/*
 * Builds its whole layout in code: a vertical root with the drawing board filling the spare
 * height, and a row beneath it holding Cancel then Confirm. Confirm renders the board to a bitmap
 * and then to bytes through BitmapBytesUtil. Both buttons go through finishWith, which hands the
 * result to the client stored in CollectionSignHelper and closes the activity. That client has to
 * be set before either button is pressed.
 */
package cn.veltanix.mobile.key.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.veltanix.mobile.key.sdk.api.CollectionSignHelper;
import cn.veltanix.mobile.key.sdk.utils.BitmapBytesUtil;

/**
 * The board the user draws a signature on. Confirm hands the drawing (PNG bytes) with the "type"
 * extra to the client held by CollectionSignHelper; cancel hands null. Both close the board.
 */
public class CollectionSignActivity extends Activity {
    private SignBoard board;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        board = new SignBoard(this);
        Button confirm = new Button(this);
        confirm.setText("确认");
        confirm.setOnClickListener(v -> finishWith(BitmapBytesUtil.toBytes(board.toBitmap())));
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> finishWith(null));

        LinearLayout buttons = new LinearLayout(this);
        // Width 0 with weight 1 splits the row evenly, and -2 is WRAP_CONTENT; Cancel is child 0
        // and Confirm child 1.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT, and height 0 with weight 1 gives the board all the height the
        // buttons leave.
        root.addView(board, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    private void finishWith(byte[] image) {
        // The type extra falls back to 0 when the intent carries none, and a cancel passes null as
        // the image.
        CollectionSignHelper.getInstance().getClient().handleData(getIntent().getIntExtra("type", 0), image);
        finish();
    }

    /** Black strokes on white, following the finger. */
    static class SignBoard extends View {
        /**
         * One path gathers every stroke and is never reset, so all strokes since creation are
         * drawn and exported.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignBoard(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only DOWN starts a new sub-path; every other action extends the line to the event
            // point. So DOWN (40,40), MOVE (70,55), UP (80,45) draws two joined segments.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        Bitmap toBitmap() {
            // The size comes from the laid-out view, clamped to at least 1x1 so createBitmap never
            // gets a zero size before layout. The export paints white and then the path, so the
            // result always has a white background.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
