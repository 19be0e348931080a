/*
 * Shows a modal alert over the current activity and reports which button was pressed. The message
 * and title come from the ControlInfo held in CoreApplication's g_mg_value. A button-style code
 * picks the buttons, and each button writes a numeric result into that same info's height field
 * before it dismisses the dialog. The dismiss listener then wakes a thread waiting on
 * g_MessageMutex and clears currentDialog, so the result is in place before any waiter is
 * notified.
 */
package com.torrazo.core;

import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import app.client.ClientManager;

import com.torrazo.unipaas.gui.ControlInfo;

public class DialogHelper {

    /**
     * buttons is a style code handled by addDialogButtons, and iconId is passed to setIcon.
     * CoreApplication's currentActivity must be set, because the dialog is built on it.
     */
    public static void showMessageDialog(final int buttons, final int iconId) {
        // The ContextThemeWrapper applies R.style.Dialog on top of the current activity's context.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(CoreApplication.getInstance().currentActivity, R.style.Dialog));

        // Create proper buttons based on requested style.
        addDialogButtons(builder, iconId, buttons);

        final AlertDialog dialog = builder.create();

        // User cannot cancel the dialog by clicking the screen or pressing 'esc'
        dialog.setCancelable(false);
        // With both kinds of cancel turned off, the dialog closes only through its buttons or an
        // explicit dismiss. Either way the dismiss listener below runs.
        dialog.setCanceledOnTouchOutside(false);

        // this listener is called whenever the dialog is dismissed: both by clicking a button (Ok/Ignore etc) and by any other means.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Button handlers set info.height before calling dismiss, so a thread woken here
                // can already read the result.
                notifyMutex(); // notify the caller that dialog has been closed
                CoreApplication.getInstance().currentDialog = null; // clear the reference to the closed dialog
            }
        });

        // The reference is stored before show() so other code can reach the open dialog. onDismiss
        // sets it back to null.
        CoreApplication.getInstance().currentDialog = dialog; // CoreApplication keeps a reference to the shown dialog

        dialog.show();
    }

    /**
     * The message is taken from info.name and the title from info.description. The result codes
     * written to info.height are: OK 1, Cancel 2, Abort 3, Retry 4, Ignore 5, Yes 6, No 7.
     */
    private static void addDialogButtons(AlertDialog.Builder builder, int iconId, int buttons) {

        final ControlInfo info = CoreApplication.getInstance().g_mg_value;

        builder.setMessage(info.name);
        builder.setTitle(info.description);
        builder.setIcon(iconId);

        // An exception in this block, for example from translate, is caught and ignored. The
        // builder keeps only the buttons set before the failure, and the dialog is still shown.
        try {
            // Create buttons according to dialog style
            switch (buttons) {
            // Style 1 gives OK/Cancel. For example, pressing Cancel stores 2 in info.height.
            case 1:
                builder.setNegativeButton(ClientManager.getInstance().getLanguageData().translate("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 1;
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(ClientManager.getInstance().getLanguageData().translate("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 2;
                        dialog.dismiss();
                    }
                });
                break;
            // Style 5 gives Retry/Cancel, which store 4 or 2.
            case 5:
                builder.setNegativeButton(ClientManager.getInstance().getLanguageData().translate("Retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                info.height = 4;
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(ClientManager.getInstance().getLanguageData().translate("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 2;
                        dialog.dismiss();
                    }
                });
                break;
            // Style 2 gives Abort/Retry/Ignore, which store 3, 4 or 5. It uses all three button
            // slots.
            case 2:
                builder.setNegativeButton(ClientManager.getInstance().getLanguageData().translate("Abort"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 3;
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(ClientManager.getInstance().getLanguageData().translate("Retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 4;
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(ClientManager.getInstance().getLanguageData().translate("Ignore"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 5;
                        dialog.dismiss();
                    }
                });
                break;
            // Style 3 gives Yes/No/Cancel, which store 6, 7 or 2.
            case 3:
                builder.setNegativeButton(ClientManager.getInstance().getLanguageData().translate("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 6;
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(ClientManager.getInstance().getLanguageData().translate("No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 7;
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(ClientManager.getInstance().getLanguageData().translate("Cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 2;
                        dialog.dismiss();
                    }
                });
                break;
            // Style 4 gives Yes/No, which store 6 or 7.
            case 4:
                builder.setNegativeButton(ClientManager.getInstance().getLanguageData().translate("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 6;
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(ClientManager.getInstance().getLanguageData().translate("No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 7;
                        dialog.dismiss();
                    }
                });
                break;
            // Any other style code, 0 or negative values included, gives a single OK button that
            // stores 1.
            default:
                builder.setPositiveButton(ClientManager.getInstance().getLanguageData().translate("OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        info.height = 1;
                        dialog.dismiss();
                    }
                });
                break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Wakes at most one thread blocked in wait() on g_MessageMutex. A notify sent while no thread
     * is waiting is not remembered.
     */
    private static void notifyMutex() {
        CoreApplication dispatcher = CoreApplication.getInstance();
        // notify must be called while holding the object's monitor, or Java throws
        // IllegalMonitorStateException.
        synchronized (dispatcher.g_MessageMutex) {
            dispatcher.g_MessageMutex.notify();
        }
    }

}
