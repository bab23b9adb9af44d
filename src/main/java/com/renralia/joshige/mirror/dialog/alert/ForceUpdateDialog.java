package com.renralia.joshige.mirror.dialog.alert;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renralia.joshige.mirror.R;

public class ForceUpdateDialog extends BaseAlertDialogs {

    private String packageName = "";

    public ForceUpdateDialog(Activity _context) {
        super(_context, _context.getString(R.string.update_title), _context.getString(R.string.store_app_name) + _context.getString(R.string.update_message), _context.getString(R.string.ok), "");
    }

    @Override
    protected void onClickPositiveButton() {
        packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse("market://details?id=" + packageName));
        // If no app can handle the market link, startActivity throws; the exception is only
        // printed and nothing opens.
        try{
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
