/*
 * Edits the incoming-call setting, which is one of three modes: type 0 allows every caller, type 1
 * forbids every caller, and type 2 allows a custom list of numbers. initTableData reads the
 * allowcalls object from the temporary setting data, sets the mode buttons, and turns its entries
 * into tableData rows. Those rows are then copied into mListValue, the one list that mAdapter and
 * mAdapter2 both show. Numbers are added by typing them in a dialog or by picking them from
 * ContactActivity, and are edited or deleted through a popup menu or a delete dialog; each path
 * changes allowcalls and then rebuilds mListValue. settingSuccess and settingFailure bring the
 * temporary and login copies back into line and post message 29 to redraw both lists, and a
 * receiver active between onStart and onStop reacts to "allow" and "setting" pushes.
 */
package com.hi.huluwa.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.huluwa.R;
import com.hi.huluwa.activity.Base.BaseListUIActivity;
import com.hi.huluwa.activity.ContactActivity;
import com.hi.huluwa.activity.Utils;
import com.hi.huluwa.adapter.WhiteListAdapter;
import com.hi.huluwa.application.BabyMainApplication;
import com.hi.huluwa.model.Column;
import com.hi.huluwa.model.LoginTerminalConfJson;
import com.hi.huluwa.model.NumberInfoJson;
import com.hi.huluwa.model.Row;
import com.hi.huluwa.model.TableData;
import com.hi.huluwa.model.TerminalConfCall;
import com.hi.huluwa.sweetalert.SweetAlertDialog;
import com.hi.huluwa.utils.StringUtil;
import com.hi.huluwa.widget.BaseListItemWidget;
import com.hi.huluwa.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

public class SettingWhiteList extends BaseListUIActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener,
        BaseListItemWidget.onClickCallback {

    public static final String[] CONTENT_PROJECTION = {"allow"};

    private LinearLayout headLayout;
    private Context mContext;

    /**
     * Both adapters are built over the same mListValue instance, so refilling that list and
     * notifying an adapter updates the view behind it; mAdapter gets true and mAdapter2 false as
     * the third argument.
     */
    private WhiteListAdapter mAdapter;
    private WhiteListAdapter mAdapter2;

    private int mCurPosition;
    private List<NumberInfoJson> mListValue;

    /**
     * Row index read from the BaseListItemWidget whose delete view was clicked, and used when the
     * delete dialog is confirmed.
     */
    private int mSelectItemID;
    private Object extraArg;

    /**
     * initTableData creates this object once and afterwards only replaces its rows, so the same
     * instance is reused by every rebuild.
     */
    private TableData tableData;
    private ListView mListView;
    private ListView mListView2;
    private Dialog alertDialog;

    private ClearEditText edNumber;
    private ClearEditText edName;

    private Button rd_none;
    private Button rd_all;
    private Button rd_define;

    private Button btnAddDefineNum;
    private Button imageAdd;
    private PopupWindow popupWindow;
    private TextView tvXiugai;
    private TextView tvShanchu;
    /**
     * Re-read from the temporary setting data on each initTableData call; it stays null if that
     * data has no call settings. The mode buttons, the dialogs, onActivityResult and
     * delItemByIndex all change the type and number list through this reference.
     */
    private TerminalConfCall allowcalls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Utils.setBabyData(this);
        addToMainContainer(R.layout.setting_list_ui);
        addToEditContainer(R.layout.setting2_white_edit);

        setTitle(R.string.allow_incall);
        // The help text is filled with the same maximum entry count that checkData enforces for
        // new numbers.
        String helpInfo = String.format(getString(R.string.hint_whitelist_help_info), Utils.getMaxAllowNum(this));
        setHelpInfo(helpInfo);
        initview();

        setAddButtonText(R.string.mod);
        // Only created here; onStart registers it and onStop removes it, so pushes are handled
        // only while the activity is visible.
        mPushMessageReceiver = new PushMessageReceiver();

    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter pushfilter = new IntentFilter();
        pushfilter.addAction("allow");
        pushfilter.addAction("setting");
        // From API 33 the registration takes an explicit flag; here the receiver is marked not
        // exported, so other apps' broadcasts do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPushMessageReceiver, pushfilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPushMessageReceiver, pushfilter);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a failure here is only printed.
            unregisterReceiver(mPushMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initview() {
        rd_none = (Button) findViewById(R.id.allow_none);
        rd_all = (Button) findViewById(R.id.allow_all);

        headLayout = (LinearLayout) findViewById(R.id.head_layout);
        btnAddDefineNum = (Button) findViewById(R.id.btn_add_number);

        rd_define = (Button) findViewById(R.id.allow_define);

        // 添加监听
        rd_define.setOnClickListener(this);
        rd_all.setOnClickListener(this);
        rd_none.setOnClickListener(this);

        btnAddDefineNum.setOnClickListener(this);

        imageAdd = (Button) findViewById(R.id.btn_add_contact);
        imageAdd.setOnClickListener(this);

        // Must come after the buttons are looked up, because initList reaches initTableData, which
        // sets their colours and visibility.
        initList();

    }

    /**
     * Rebuilds the shared mListValue from a freshly built tableData, in which column 0 holds the
     * name and column 1 the number; two stored entries give two list items in the same order.
     */
    private void initDataFromTableData() {
        tableData = initTableData();
        mListValue.clear();
        for (int i = 0; i < tableData.getRowCount(); i++) {
            NumberInfoJson mEntry = new NumberInfoJson();
            mEntry.setName(tableData.getRowItem(i).getColumn(0).getContent());
            mEntry.setNumber(tableData.getRowItem(i).getColumn(1).getContent());
            mListValue.add(mEntry);
        }

    }

    private void initList() {
        // In demo mode no list view or adapter is set up, and onClick also ignores every button in
        // demo mode.
        if (!BabyMainApplication.getInstance().isDemo()) {
            mListView = (ListView) findViewById(R.id.listview);
            mListValue = new ArrayList<NumberInfoJson>();
            initDataFromTableData();
            mAdapter = new WhiteListAdapter(this, mListValue,true);
            mListView.setAdapter(mAdapter);

            mListView2 = (ListView) findViewById(R.id.listview2);
            mListView2.setOnItemClickListener(this);
            // The second fill clears and refills the same list, so both adapters end up showing
            // one identical list instance.
            initDataFromTableData();
            mAdapter2 = new WhiteListAdapter(this, mListValue,false);
            mListView2.setAdapter(mAdapter2);

        }
    }

    /**
     * Mirrors the stored type (0, 1 or 2); initTableData and the three mode buttons set it, and
     * checkData and updateData read it.
     */
    private int selectType = 0;
    private TableData initTableData() {
        String[] strColumns = new String[3];
        List<NumberInfoJson> allow_calls = null;
        int rowSize = 0;

        if (tableData == null)
            tableData = new TableData();

        // Re-reading the temporary data here is what lets a rollback in settingFailure take
        // effect: the next rebuild picks up whatever object that data now holds.
        if (getTempSettingData() != null)
            allowcalls = getTempSettingData().getAllowcalls();

        // Besides building the rows, this sets the three mode buttons (the chosen one bright blue,
        // the others light grey), the two add controls and mListView from the stored type; a type
        // outside 0..2 leaves them as they were.
        if (allowcalls != null) {
            selectType = allowcalls.getType();
            switch (allowcalls.getType()) {
            case 0:

                rd_all.setBackgroundResource(R.color.bright_blue);
                rd_none.setBackgroundResource(R.color.light_grey);
                rd_define.setBackgroundResource(R.color.light_grey);

                btnAddDefineNum.setVisibility(View.GONE);
                imageAdd.setVisibility(View.GONE);
                setNormalStatus(getResources().getText(R.string.allow_all)
                        .toString());// 通话权限信息
                mListView.setVisibility(View.GONE);
                break;
            case 1:
                rd_none.setBackgroundResource(R.color.bright_blue);
                rd_all.setBackgroundResource(R.color.light_grey);
                rd_define.setBackgroundResource(R.color.light_grey);
                setNormalStatus(getResources().getText(R.string.forbbin_all)
                        .toString());// 通话权限信息
                btnAddDefineNum.setVisibility(View.GONE);
                imageAdd.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                break;
            case 2:

                rd_all.setBackgroundResource(R.color.light_grey);
                rd_none.setBackgroundResource(R.color.light_grey);
                rd_define.setBackgroundResource(R.color.bright_blue);
                setNormalStatus(getResources().getText(R.string.custom)
                        .toString());
                btnAddDefineNum.setVisibility(View.VISIBLE);
                imageAdd.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
            }
            allow_calls = allowcalls.getAllowInfo();
            rowSize = allow_calls.size();

        }
        // An empty number list hides mListView even in custom mode, but a non-empty list does not
        // re-show it for types 0 and 1, whose cases already hid it.
        if (rowSize == 0)
            mListView.setVisibility(View.GONE);
        ArrayList<Row> datas = new ArrayList<Row>();
        for (int i = 0; i < rowSize; i++) {

            // In strColumns, index 2 holds the name and index 1 the number, and index 0 is unused;
            // an entry with name A and number 123 becomes row i with columns [A, 123].
            strColumns[2] = allow_calls.get(i).getName();
            strColumns[1] = allow_calls.get(i).getNumber();

            Column[] row = {
                    new Column(0, Row.DataType.TEXT_VIEW, strColumns[2], 5),
                    new Column(1, Row.DataType.TEXT_VIEW, strColumns[1], 5) };

            datas.add(new Row(i, row));
        }
        // The rows are replaced wholesale, so nothing from the previous list survives a rebuild.
        tableData.setDatas(datas);
        return tableData;
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the ids below act only outside demo mode.
        super.onClick(v);
        int id = v.getId();
        if (!BabyMainApplication.getInstance().isDemo()) {
            switch (id) {
            // Shows the head layout, and shows the edit list mListView2 only when the stored type
            // is custom (2).
            case R.id.btn_add:
                headLayout.setVisibility(View.VISIBLE);
                int selctType = allowcalls.getType();
                if (selctType == 0
                        || selctType == 1) {// 全部允许或全不允许
                    mListView2.setVisibility(View.GONE);
                } else {
                    mListView2.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_sync:
                // A button carrying a non-null tag does nothing here; only an untagged button
                // sends or confirms.
                if (v.getTag() == null)
                    sendSettingData();
                break;
            case R.id.btn_ok:
                if (v.getTag() == null) {
                    // Custom mode with an empty number list is refused through message 100 instead
                    // of being applied.
                    if (allowcalls.getType() == 2
                            && allowcalls.getAllowInfo().size() == 0)

                    {
                        mBaseHandler.obtainMessage(100,
                                "自定义号码为空").sendToTarget();

                    } else {
                        updateData();
                    }
                }
                break;
            case R.id.allow_all:
                // Each mode button updates selectType and the allowcalls type together, so
                // checkData and updateData see the same mode the buttons show.
                selectType = 0;
                rd_none.setBackgroundResource(R.color.light_grey);
                rd_all.setBackgroundResource(R.color.bright_blue);
                rd_define.setBackgroundResource(R.color.light_grey);

                btnAddDefineNum.setVisibility(View.GONE);
                imageAdd.setVisibility(View.GONE);
                mListView2.setVisibility(View.GONE);
                allowcalls.setType(selectType);

                break;
            case R.id.allow_none:
                selectType = 1;
                rd_none.setBackgroundResource(R.color.bright_blue);
                rd_all.setBackgroundResource(R.color.light_grey);
                rd_define.setBackgroundResource(R.color.light_grey);

                btnAddDefineNum.setVisibility(View.GONE);
                imageAdd.setVisibility(View.GONE);
                mListView2.setVisibility(View.GONE);

                allowcalls.setType(selectType);
                break;

            case R.id.allow_define:
                selectType = 2;
                rd_none.setBackgroundResource(R.color.light_grey);
                rd_all.setBackgroundResource(R.color.light_grey);
                rd_define.setBackgroundResource(R.color.bright_blue);
                btnAddDefineNum.setVisibility(View.VISIBLE);
                imageAdd.setVisibility(View.VISIBLE);
                mListView2.setVisibility(View.VISIBLE);

                allowcalls.setType(selectType);

                break;

            case R.id.btn_add_number:
                // action 0 tells the dialog's OK handler and checkData that this is a new entry
                // rather than an edit of curPosition.
                action = 0;
                showNumberInfoDialog();

                break;
            case R.id.btn_add_contact:// 添加电话本联系人
                Intent phoneBook = new Intent(this, ContactActivity.class);
                // Request code 0 is matched in onActivityResult, which reads the "number" and
                // "name" extras from the result.
                startActivityForResult(phoneBook, 0);

                break;

            default:
                break;
            }

        }
    }

    /**
     * Builds a new dialog on each call and stores its input fields in edNumber and edName;
     * checkData and the edit menu read those fields, so they always refer to the latest dialog.
     */
    private void showNumberInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.setting_white_add, null);

        edNumber = (ClearEditText) view.findViewById(R.id.editText);
        edName = (ClearEditText) view.findViewById(R.id.editName);
        TextView btnCancel = (TextView) view.findViewById(R.id.cancel_button);
        TextView btnOk = (TextView) view.findViewById(R.id.confirm_button);
        builder.setView(view);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 对号码格式的检查
                if (checkData()) {
                    alertDialog.dismiss();

                    NumberInfoJson item = new NumberInfoJson();
                    item.setNumber(edNumber.getText().toString());
                    item.setName(edName.getText().toString());
                    // An edit removes and then re-inserts at curPosition, so the entry keeps its
                    // slot: editing index 1 of [a, b, c] gives [a, b', c].
                    if (action == 0) {
                        allowcalls.getAllowInfo().add(item);
                    } else {
                        allowcalls.getAllowInfo().remove(curPosition);
                        allowcalls.getAllowInfo().add(curPosition, item);
                    }
                    Utils.writeContactsHistory(SettingWhiteList.this,
                            item.getNumber(), item.getName());
                    // mListValue is rebuilt from allowcalls through initTableData, and then only
                    // mAdapter2 is notified, although mAdapter shares the same list.
                    initDataFromTableData();
                    mAdapter2.notifyDataSetChanged();
                }
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked contact goes through only the duplicate check, which compares numbers with
        // equals: a number already in the list shows number_again and nothing is added.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String number = data.getStringExtra("number");
            String name = data.getStringExtra("name");
            List<NumberInfoJson> allows = allowcalls.getAllowInfo();
            for (NumberInfoJson numberInfo : allows) {
                if (numberInfo.getNumber().equals(number)) {
                    Toast.makeText(SettingWhiteList.this, R.string.number_again,Toast.LENGTH_LONG).show();
                    return;
                }
            }
            NumberInfoJson numberInfo = new NumberInfoJson();
            numberInfo.setNumber(number);
            numberInfo.setName(name);
            allowcalls.getAllowInfo().add(numberInfo);
            initDataFromTableData();
            mAdapter2.notifyDataSetChanged();
        }
    }

    /**
     * Maps selectType onto the stored type, so any value other than 0 or 1 is stored as 2; it then
     * calls showEditPanle(false) and refreshes mAdapter from the rebuilt list.
     */
    private void updateData() {
        if (selectType == 0) {
            allowcalls.setType(0);
        } else if (selectType == 1) {
            allowcalls.setType(1);
        } else {
            allowcalls.setType(2);
        }

        showEditPanle(false);

        initDataFromTableData();
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Type 0 or 1 accepts any input. For type 2 the checks run in order: the row limit (only when
     * a number is typed for a new entry), an empty number, the number format, a duplicate number,
     * then the name characters. The first failure shows a toast and returns false.
     */
    private boolean checkData() {
        // 对号码格式的检查
        String number = edNumber.getText().toString();
        String name = edName.getText().toString();


        if (selectType == 0 || selectType == 1) {
            return true;
        }

        // Counts rows already in tableData, so with a limit of 10 and 10 rows a new number is
        // refused. An edit (action != 0) replaces a row and is not counted.
        if (tableData.getRowCount() >= Utils.getMaxAllowNum(this)
                && !TextUtils.isEmpty(number) && action == 0) {
            Toast.makeText(this, R.string.data_max_error, Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        // 自定义号码是否为空
        if (selectType == 2
                && edNumber.getText().toString().isEmpty()) {
            // 电话号码输入为空
            Toast.makeText(this, R.string.number_null,Toast.LENGTH_LONG).show();
            return false;
        }

        // A non-empty number passes this check if any one of the three StringUtil tests accepts
        // it.
        if (!TextUtils.isEmpty(number)
                && (!StringUtil.isMobleOrFixedNumner(number)
                    && !StringUtil.isEmergencyNumner(number) && !StringUtil
                    .isShortNumner(number))) {
            // 手机号码输入格式有误
            Toast.makeText(this, R.string.number_allow_fomat_err,Toast.LENGTH_LONG).show();
            return false;
        }

        // 检验号码是否已经添加

        List<NumberInfoJson> allows = getTempSettingData().getAllowcalls()
                .getAllowInfo();
        for (NumberInfoJson numberInfo : allows) {
            // When editing (action != 0), the entry at curPosition may keep its own number.
            if (numberInfo.getNumber().equals(number)
                    && (action == 0 || allows.indexOf(numberInfo) != curPosition)) {
                Toast.makeText(this, R.string.number_again,Toast.LENGTH_LONG).show();
                return false;
            }

        }
        // An empty name is accepted; only a non-empty name is checked for emoji and special
        // characters.
        if (!TextUtils.isEmpty(name)
                && (Utils.containsEmoji(name) || StringUtil
                        .containsSpectial(name))) {
            // 姓名输入不应包含表情和特殊字符
            Toast.makeText(this, R.string.input_anjian_err,Toast.LENGTH_SHORT).show();

            return false;
        }
        return true;
    }

    /**
     * Joins column 0 of every row, putting a comma after each: names A and B give "A,B,", and no
     * rows give an empty string.
     */
    private String getTableContent() {
        String strContent = "";
        for (int i = 0; i < tableData.getRowCount(); i++) {

            Column column = tableData.getRowItem(i).getColumn(0);
            strContent += column.getContent() + ",";

        }

        return strContent;
    }

    /**
     * Handles the popup menu for an item; onItemClick has already stored the tapped row in
     * curPosition before the popup opens.
     */
    private View.OnClickListener mOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            initEditDialogView();

            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            switch (v.getId()) {

            case R.id.xiugai:
                action = 1;
                // The dialog has to be shown first, because showing it creates the edNumber and
                // edName fields that are filled next with the chosen entry.
                showNumberInfoDialog();

                NumberInfoJson item = allowcalls.getAllowInfo().get(
                        curPosition);
                edNumber.setText(item.getNumber());
                edName.setText(item.getName());

                mAdapter2.notifyDataSetChanged();

                break;
            case R.id.shanchu:
                // Deletes straight away with no confirmation, unlike the onDelClick path.
                delItemByIndex(curPosition);
                mAdapter2.notifyDataSetChanged();
                break;

            }
        }
    };

    /**
     * Each tap builds a new popup from fence_menu with two of its views hidden, saves the position
     * in curPosition for mOnclickListener, and shows the popup at the bottom of the window that
     * holds mListView2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.fence_menu, null);
        TextView tv = (TextView) contentView.findViewById(R.id.neirong);
        TextView tvChakan = (TextView) contentView.findViewById(R.id.chakan);
        tvChakan.setVisibility(View.GONE);
        tvXiugai = (TextView) contentView.findViewById(R.id.xiugai);
        tvShanchu = (TextView) contentView.findViewById(R.id.shanchu);
        tv.setVisibility(View.GONE);
        tvChakan.setOnClickListener(mOnclickListener);
        tvXiugai.setOnClickListener(mOnclickListener);
        tvShanchu.setOnClickListener(mOnclickListener);
        curPosition = position;
        popupWindow = new PopupWindow(mContext);
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        // Being focusable and outside-touchable lets a tap outside the popup close it.
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.up_style);
        popupWindow.showAtLocation(mListView2, Gravity.BOTTOM, 0,
                popupWindow.getHeight());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

            }
        });

    }

    private void initEditDialogView() {
 
        tvShanchu.setBackgroundResource(0);
        tvXiugai.setBackgroundResource(0);
    }

    /**
     * Removes the entry from allowcalls and rebuilds tableData, then removes the same index from
     * mListValue instead of refilling it, which keeps the shared list in line with the rows. Any
     * exception, such as an index out of range, is reported through message 100 with set_fail
     * followed by the exception text.
     */
    private void delItemByIndex(int pos) {
        try {
            allowcalls.getAllowInfo().remove(pos);
            tableData = initTableData();
            mListValue.remove(pos);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            mBaseHandler.obtainMessage(100,
                    getString(R.string.set_fail) + e.toString())
                    .sendToTarget();
        }
    }

    /**
     * Confirming deletes the row index saved in mSelectItemID; cancelling changes nothing.
     */
    private void showDelAlertDialog() {
        SweetAlertDialog dialog = new SweetAlertDialog(SettingWhiteList.this);
        dialog.setTitleText("提示")
                .setContentText(getString(R.string.del_check))
                .setCancelText("取消")
                .setConfirmText("确定")
                .showCancelButton(true)
                .setConfirmClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                delItemByIndex(mSelectItemID);
                                // The row's delete view is in the edit list, which shares the list.
                                mAdapter2.notifyDataSetChanged();
                                sDialog.dismiss();
                            }
                        }).show();

    }

    @Override
    public void onDelClick(View view) {
        // getMyIndex supplies the row index that the delete dialog removes if the user confirms.
        mSelectItemID = ((BaseListItemWidget) view).getMyIndex();

        showDelAlertDialog();

    }

    /**
     * Message 29 rebuilds tableData and the lists after a setting success or failure. The message is still
     * passed on to the base handler.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
        case 29:
            // Refills the shared list as well, so a rolled-back edit leaves both lists too.
            initDataFromTableData();
            mAdapter.notifyDataSetChanged();
            mAdapter2.notifyDataSetChanged();
            break;
        default:
            break;
        }

        return super.handleMessage(msg);

    }

    /**
     * Returns false when the temporary copy matches the login copy in both type and number list
     * (as judged by StringUtil.equalsList); any difference in either returns true.
     */
    @Override
    public boolean settingCheck() {

        LoginTerminalConfJson loginConfig = getLoginData().getConfigs();
        TerminalConfCall loginAllowcalls = loginConfig.getAllowcalls();
        if (getTempSettingData().getAllowcalls().getType() == loginAllowcalls.getType()
                && StringUtil.equalsList(getTempSettingData().getAllowcalls()
                        .getAllowInfo(), loginAllowcalls.getAllowInfo())) {

            return false;
        }
        return true;
    }

    /**
     * On success the temporary allowcalls becomes the login copy, so settingCheck returns false
     * until the next change is made.
     */
    @Override
    public void settingSuccess() {
        super.settingSuccess();
        getLoginData().getConfigs().setAllowcalls(
                getTempSettingData().getAllowcalls());
        mBaseHandler.obtainMessage(29).sendToTarget();

    }

    /**
     * On failure the temporary data is reset to the login copy; message 29 then makes
     * initTableData re-read it, which restores the buttons and both lists.
     */
    @Override
    public void settingFailure(String cause) {
        super.settingFailure(cause);
        getTempSettingData().setAllowcalls(
                getLoginData().getConfigs().getAllowcalls());
        mBaseHandler.obtainMessage(29).sendToTarget();
    }

    private PushMessageReceiver mPushMessageReceiver;

    /**
     * Handles the two actions that onStart registers it for.
     */
    public class PushMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // abortBroadcast stops an ordered broadcast from reaching later receivers; it runs for
            // both actions, before the action is checked.
            abortBroadcast();

            // An "allow" push shows data_update, and the list is refilled only while isEditView()
            // is false, so changes made in edit mode are not replaced.
            if (action != null && "allow".equals(action)) {
                showHintDialog(R.string.data_update);
                if (!isEditView()) {
                    initDataFromTableData();
                    mAdapter.notifyDataSetChanged();

                }

            } else if (action != null && action.equals("setting")) {
                // A "setting" push runs the same path as a successful save, including the message
                // 29 redraw.
                settingSuccess();

            }

        }
    }

}
