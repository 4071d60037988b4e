/*
 * Builds the whole main screen in code: a scroll area sits above a bottom tab bar, and render()
 * redraws it from scratch whenever the tab, ledger, month, chart choice or data changes. Four
 * pages share the content container: one month's records with search, trend and category charts,
 * monthly salary records, and a menu that opens other activities. Pages read their figures from
 * Db, and the record-based ones are filtered by ledgerId, which is stored in Prefs and rechecked
 * on every resume. The process-wide AppState.unlocked flag decides whether LockActivity is
 * launched on start and on each return from the background.
 */
package com.quanelor.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
  private Db db; private Prefs prefs;
  /**
   * The constants double as the ids that renderTabBar attaches to its four columns, so their
   * values only need to be distinct.
   */
  private static final int TAB_DETAIL=0, TAB_CHART=1, TAB_SALARY=2, TAB_ME=3;
  private int tab=TAB_DETAIL;
  /**
   * The month is 1-based, from Calendar.MONTH + 1. The chart page also reads these two fields for
   * its trends and category shares, so paging months on the detail page changes the charts too.
   */
  private int viewYear, viewMonth; // 明细页月份
  private String chartType="out", chartPeriod="month"; // 图表：收/支；周/月/年
  private String searchKw=""; // 明细页搜索关键词（非空则显示搜索结果）
  /**
   * The initial 1 is only a starting value; onResume replaces it with the stored ledger once
   * validLedger has checked it against db.ledgers().
   */
  private long ledgerId=1; // 当前账本

  private LinearLayout content, detailBody, tabBar, pageRoot;
  /**
   * colorOf picks from these nine entries by a sum over the category name, so a category gets the
   * same colour in list icons and rank bars.
   */
  private static final int[] CAT_COLORS = new int[]{0xFF1E6FFF,0xFFFF9F0A,0xFF34C759,0xFFFF3B30,0xFF5856D6,0xFF00C7BE,0xFFFF6482,0xFFA2845E,0xFF8E8E93};

  /**
   * Nothing in this class sets the flag to true. onUserLeaveHint clears it, which makes the next
   * onResume show the lock again.
   */
  static class AppState { static boolean unlocked=false; } // 进程级：解锁状态，切到后台即重置

  @Override protected void onCreate(Bundle b){ super.onCreate(b);
    db=new Db(this); prefs=new Prefs(this);
    // Calendar.MONTH counts from 0, so 1 is added to keep viewMonth in the 1 to 12 range that
    // shiftMonth and ym() expect.
    Calendar c=Calendar.getInstance(); viewYear=c.get(Calendar.YEAR); viewMonth=c.get(Calendar.MONTH)+1;
    // The recurring checks run on a separate thread so their database work does not delay building
    // the screen below.
    new Thread(()->AppTasks.runRecurringChecks(this)).start(); // 定时入账，后台跑
    AppTasks.scheduleReminder(this); // 排好记账提醒

    // 启动锁：开了隐私密码就先过锁屏 LockActivity
    if(prefs.pinOn() && !AppState.unlocked){
      // The lock screen is started before the layout exists. This activity still builds its page
      // underneath, so the page is ready when the lock closes.
      startActivity(new Intent(this, LockActivity.class));
    }

    pageRoot=new LinearLayout(this); pageRoot.setOrientation(LinearLayout.VERTICAL); pageRoot.setBackgroundColor(Ui.BG);
    ScrollView sv=new ScrollView(this);
    content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
    // Height 0 with weight 1 lets the scroll area take all the height the tab bar (wrap content,
    // -2) leaves over. A width of -1 means match parent.
    sv.addView(content); pageRoot.addView(sv, new LinearLayout.LayoutParams(-1,0,1));
    tabBar=new LinearLayout(this); tabBar.setOrientation(LinearLayout.HORIZONTAL); tabBar.setBackgroundColor(Color.WHITE);
    tabBar.setPadding(0, Ui.dp(this,4), 0, Ui.dp(this,4));
    pageRoot.addView(tabBar, new LinearLayout.LayoutParams(-1,-2));
    setContentView(pageRoot);
    // This draws the first page immediately; onResume calls render again right after.
    render();
    // 静默检查新版本
    Updater.check(this);
  }
  @Override protected void onResume(){ super.onResume();
    // The ledger is re-resolved on every resume so that a stored id missing from db.ledgers()
    // falls back to a listed one before any page queries with it.
    ledgerId=validLedger(prefs.currentLedger());
    // 回到前台：开了隐私密码就重新过锁
    if(prefs.pinOn() && !AppState.unlocked){ startActivity(new Intent(this, LockActivity.class)); }
    else if(getIntent()!=null && getIntent().getBooleanExtra("quick_add",false)){ // "快速记一笔"入口
      // Removing the extra before starting the add screen makes the quick-add entry fire once.
      // Otherwise each later resume with the same intent would open AddRecordActivity again.
      getIntent().removeExtra("quick_add"); startActivity(new Intent(this, AddRecordActivity.class)); }
    // Rendering on every resume makes pages show changes made in the activities they launched,
    // such as an added record or edited salary.
    render(); }

  /**
   * This runs when the user leaves by going home or switching apps, so returning later goes
   * through the lock again when a PIN is on.
   */
  @Override protected void onUserLeaveHint(){ super.onUserLeaveHint(); AppState.unlocked=false; } // 切到后台即重新加锁

  /**
   * Returns want only if a ledger with that id exists, otherwise the first listed ledger's id. An
   * empty list yields 1, matching the field's initial value.
   */
  private long validLedger(long want){ // 保证当前账本存在（找不到则回到第一个账本）
    List<Db.Ledger> ls=db.ledgers(); if(ls.isEmpty()) return 1;
    for(Db.Ledger l:ls) if(l.id==want) return want; return ls.get(0).id; }
  /**
   * If no ledger has this id, the fixed default name is shown instead.
   */
  private String ledgerName(long id){ for(Db.Ledger l:db.ledgers()) if(l.id==id) return l.name; return "默认账本"; }

  /**
   * Produces the zero-padded year-month key used for month queries; for example, month 3 is
   * written as "03", and the year is padded to four digits.
   */
  private String ym(){ return String.format(Locale.CHINA,"%04d-%02d",viewYear,viewMonth); }

  private void render(){
    // onResume calls render as well, and the guard makes it a no-op if that happens before
    // onCreate has built the layout.
    if (content==null) return; // 界面尚未建好
    content.removeAllViews();
    if(tab==TAB_DETAIL) renderDetail();
    else if(tab==TAB_CHART) renderChart();
    else if(tab==TAB_SALARY) renderSalary();
    else renderMe();
    // The tab bar is rebuilt after every page so the highlighted label always follows the current
    // tab.
    renderTabBar();
  }

  private void renderTabBar(){
    tabBar.removeAllViews();
    String[] names={"明细","图表","工资","我的"}; int[] ids={TAB_DETAIL,TAB_CHART,TAB_SALARY,TAB_ME};
    // The loop is fixed at four because names and ids both hold exactly four entries, in matching
    // order.
    for(int i=0;i<4;i++){ final int id=ids[i];
      LinearLayout col=new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
      col.setGravity(Gravity.CENTER); col.setPadding(Ui.dp(this,8),Ui.dp(this,4),Ui.dp(this,8),Ui.dp(this,4));
      col.addView(Ui.tv(this,names[i],12,tab==id?Ui.BLUE:Ui.GRAY, tab==id?Typeface.BOLD:Typeface.NORMAL));
      col.setOnClickListener(v->{tab=id; render();});
      tabBar.addView(col, new LinearLayout.LayoutParams(0,-2,1));
      // The button is added right after the second column, so the bar reads details, charts, ＋,
      // salary, me.
      if(i==1){ tabBar.addView(plusButton()); } // 在"图表"与"工资"之间放中央记账按钮
    }
  }

  /** 底部中间的 ＋ 记账按钮。 */
  private View plusButton(){
    TextView v=Ui.tv(this,"＋",30,Color.WHITE,Typeface.BOLD); v.setGravity(Gravity.CENTER);
    v.setBackground(Ui.card(Ui.BLUE,28,this));
    // A fixed 52 dp square that takes no layout weight, so the four tab columns split only the
    // width that is left.
    int s=Ui.dp(this,52); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(s,s);
    lp.setMargins(Ui.dp(this,6),0,Ui.dp(this,6),0); v.setLayoutParams(lp);
    v.setPadding(0, Ui.dp(this,2),0, Ui.dp(this,6));
    v.setOnClickListener(x->startActivity(new Intent(this, AddRecordActivity.class)));
    return v;
  }

  // ====== 账本切换条（明细页 / 图表页顶部）======
  private LinearLayout ledgerRow(){
    LinearLayout r=Ui.row(this); r.setPadding(Ui.dp(this,16),Ui.dp(this,10),Ui.dp(this,16),Ui.dp(this,4));
    TextView nm=Ui.tv(this,"📒 "+ledgerName(ledgerId)+"  ▾",15,Ui.TEXT, Typeface.BOLD); r.addView(nm, Ui.lpw(1));
    // The click listener is on the whole row, so tapping anywhere on it opens the picker, not only
    // the name.
    r.setOnClickListener(v->pickLedger());
    return r;
  }
  private void pickLedger(){
    final List<Db.Ledger> ls=db.ledgers(); String[] nm=new String[ls.size()];
    for(int i=0;i<ls.size();i++) nm[i]=ls.get(i).name;
    new android.app.AlertDialog.Builder(this).setTitle("选择账本").setItems(nm,(d,w)->{
      // The dialog index w maps straight back into ls, because nm was filled in the same order.
      // The id is also saved to Prefs so the next onResume keeps it.
      ledgerId=ls.get(w).id; prefs.setCurrentLedger(ledgerId); render();
    }).show();
  }

  // ====== 明细页（月度汇总 + 日期分组）======
  private LinearLayout monthNav(){
    LinearLayout nav=Ui.row(this); nav.setGravity(Gravity.CENTER);
    nav.setPadding(Ui.dp(this,16),Ui.dp(this,6),Ui.dp(this,16),Ui.dp(this,10));
    Button prev=arrowBtn("‹"), nxt=arrowBtn("›");
    // Each arrow moves the month and redraws the whole page, so all totals below re-query for the
    // new month.
    prev.setOnClickListener(v->{shiftMonth(-1); render();});
    nxt.setOnClickListener(v->{shiftMonth(1); render();});
    TextView t=Ui.tv(this, viewYear+"年"+viewMonth+"月",18,Ui.TEXT, Typeface.BOLD); t.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams pm=Ui.lp(-2,-2); pm.setMargins(Ui.dp(this,20),0,Ui.dp(this,20),0);
    nav.addView(prev); nav.addView(t,pm); nav.addView(nxt);
    return nav;
  }
  /**
   * Wraps across year boundaries: with viewMonth 1 and delta -1, the month becomes 0 and is reset
   * to 12 with the year lowered by one. A month of 13 likewise becomes 1 of the next year.
   */
  private void shiftMonth(int delta){
    viewMonth+=delta;
    if(viewMonth<1){viewMonth=12;viewYear--;}
    if(viewMonth>12){viewMonth=1;viewYear++;}
  }
  private Button arrowBtn(String s){
    Button b=new Button(this); b.setText(s); b.setTextSize(20); b.setTextColor(Ui.BLUE);
    b.setBackground(Ui.stroke(Color.WHITE,10,Ui.BLUE,this));
    // Clearing both the widget and view minimum sizes lets the padding alone set the button's
    // size.
    b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(0);
    b.setPadding(Ui.dp(this,16),Ui.dp(this,2),Ui.dp(this,16),Ui.dp(this,2));
    return b;
  }

  private void renderDetail(){
    // 账本切换条（顶部）
    content.addView(ledgerRow());
    // 搜索框（在明细页）
    EditText se=Ui.textInput(this, searchKw, "🔍 搜索分类或备注");
    // Plain single-line text input.
    se.setInputType(InputType.TYPE_CLASS_TEXT);
    LinearLayout.LayoutParams slp=Ui.lp(-1,-2); slp.setMargins(Ui.dp(this,12),0,Ui.dp(this,12),Ui.dp(this,4));
    content.addView(se, slp);
    // The listener is attached after the box is filled with searchKw, so restoring the old keyword
    // on a re-render does not trigger a query by itself.
    se.addTextChangedListener(new android.text.TextWatcher(){
      public void beforeTextChanged(CharSequence s,int a,int c,int d){}
      // Trimming means input made only of spaces counts as empty, and the normal month view
      // returns. Each keystroke rebuilds only detailBody.
      public void onTextChanged(CharSequence s,int a,int b,int c){ searchKw=s.toString().trim(); fillDetailBody(); }
      public void afterTextChanged(android.text.Editable e){} });
    // 可替换内容区（搜索结果 / 正常明细 在此切换，不重建搜索框 → 键盘不会收起）
    detailBody=new LinearLayout(this); detailBody.setOrientation(LinearLayout.VERTICAL);
    // The body is filled at once with either search results or the month view, depending on the
    // keyword kept from before.
    content.addView(detailBody); fillDetailBody();
  }

  /** 只填充/刷新"明细页内容区"（搜索结果 or 正常明细），搜索框不动，键盘稳定。 */
  private void fillDetailBody(){
    // The guard covers calls that arrive before renderDetail has created the body.
    if(detailBody==null) return;
    detailBody.removeAllViews();
    if(!searchKw.isEmpty()){
      // Search is limited by ledger only, not by the viewed month, so results can come from any
      // month and the month navigator is not shown.
      List<Db.Record> rs=db.search(searchKw, ledgerId);
      LinearLayout hdr=Ui.cardBox(this);
      hdr.addView(Ui.tv(this,"搜索「"+searchKw+"」共 "+rs.size()+" 笔",14,Ui.TEXT,Typeface.BOLD)); detailBody.addView(hdr);
      if(rs.isEmpty()){ TextView e=Ui.tv(this,"没有匹配的账单",14,Ui.GRAY,Typeface.NORMAL); e.setGravity(Gravity.CENTER); e.setPadding(0,Ui.dp(this,32),0,Ui.dp(this,32)); detailBody.addView(e); return; }
      for(Db.Record r:rs) detailBody.addView(entryRow(r));
      return;
    }
    detailBody.addView(monthNav());
    // 月汇总 + 日期分组列表
    double inc=db.sumOfMonth(ym(),"in", ledgerId), exp=db.sumOfMonth(ym(),"out", ledgerId);
    double budget=db.getBudget(ym(), ledgerId);
    // The budget card appears only when a positive budget is set for the viewed month and ledger.
    if(budget>0){ // 本月预算 + 超预算提示
      LinearLayout bc=Ui.cardBox(this);
      // For example, budget 1000 with spending 1200 shows the red card with an excess of 200.
      // Spending exactly equal to the budget still shows the green card with 0 left.
      if(exp>budget){ bc.setBackground(Ui.card(0xFFFDECEA,12,this));
        bc.addView(Ui.tv(this,"⚠ 已超预算！支出 "+Ui.money(exp)+" / 预算 "+Ui.money(budget)+"（超 "+Ui.money(exp-budget)+"）",14,Ui.RED,Typeface.BOLD)); }
      else bc.addView(Ui.tv(this,"本月预算 "+Ui.money(budget)+"，已花 "+Ui.money(exp)+"，还剩 "+Ui.money(budget-exp),14,Ui.GREEN,Typeface.NORMAL));
      detailBody.addView(bc); }
    LinearLayout summary=Ui.cardBox(this);
    LinearLayout stats=new LinearLayout(this); stats.setOrientation(LinearLayout.HORIZONTAL);
    stats.addView(statCol("收入", inc, Ui.GREEN));
    stats.addView(statCol("支出", exp, Ui.RED));
    // The balance is income minus spending, so it can be negative.
    stats.addView(statCol("结余", inc-exp, Ui.TEXT));
    summary.addView(stats); detailBody.addView(summary);

    TextView hint=Ui.tv(this,"长按某笔账单可编辑 / 删除",11,Ui.GRAY,Typeface.NORMAL); hint.setGravity(Gravity.CENTER); hint.setPadding(0,Ui.dp(this,2),0,Ui.dp(this,6)); detailBody.addView(hint);
    // With no records, an empty-state message is shown and the day grouping is skipped.
    List<Db.Record> recs=db.recordsOfMonth(ym(), ledgerId);
    if(recs.isEmpty()){
      TextView e=Ui.tv(this,"本月还没有记账\n点下方的 ＋ 记一笔",14,Ui.GRAY,Typeface.NORMAL);
      e.setGravity(Gravity.CENTER); e.setPadding(0,Ui.dp(this,48),0,Ui.dp(this,48));
      detailBody.addView(e); return; }
    // 按日期分组（保持查询结果的顺序）
    java.util.Map<String,List<Db.Record>> groups=new java.util.LinkedHashMap<>();
    // LinkedHashMap keeps days in the order the query returned their first record. All records of
    // one day land in the same card, even if that day's records were not adjacent in the query
    // result.
    for(Db.Record r:recs){ List<Db.Record> g=groups.get(r.day); if(g==null){g=new java.util.ArrayList<>();groups.put(r.day,g);} g.add(r); }
    for(java.util.Map.Entry<String,List<Db.Record>> en:groups.entrySet()){
      LinearLayout dayCard=Ui.cardBox(this);
      // The day header totals are queried from Db for each day separately, not added up from the
      // records in the group.
      String day=en.getKey(); double din=db.sumOfDay(day,"in", ledgerId), dout=db.sumOfDay(day,"out", ledgerId);
      LinearLayout dh=Ui.row(this);
      TextView dt=Ui.tv(this, dayLabel(day),14,Ui.TEXT,Typeface.BOLD); dh.addView(dt, Ui.lpw(1));
      // A side whose total is zero is left out, so a day with only spending shows just the
      // spending part.
      TextView ds=Ui.tv(this, (din>0?"收 "+Ui.trim(din)+"  ":"")+(dout>0?"支 "+Ui.trim(dout):""),12,Ui.GRAY,Typeface.NORMAL);
      ds.setGravity(Gravity.RIGHT); dh.addView(ds, Ui.lpw(1));
      dayCard.addView(dh);
      for(Db.Record r:en.getValue()) dayCard.addView(entryRow(r));
      detailBody.addView(dayCard);
    }
  }

  /**
   * Weight 1 on a zero width gives each of the three columns an equal third of the row.
   */
  private LinearLayout statCol(String label,double v,int color){
    LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
    c.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1));
    c.addView(Ui.tv(this,label,12,Ui.GRAY,Typeface.NORMAL));
    TextView n=Ui.tv(this,Ui.money(v),17,color,Typeface.BOLD); n.setGravity(Gravity.CENTER); c.addView(n);
    return c;
  }
  private String dayLabel(String ymd){
    // Input without at least three dash-separated parts is returned unchanged. A non-numeric month
    // or day also returns the input through the outer catch.
    if(ymd==null) return ""; String[] a=ymd.split("-"); if(a.length<3) return ymd;
    try{ int m=Integer.parseInt(a[1]), d=Integer.parseInt(a[2]);
      String lab=m+"月"+d+"日";
      // The weekday is optional: if full parsing fails, the label keeps just month and day.
      // Calendar counts Sunday as 1, hence the -1 index into wk.
      try{ Date dt=new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA).parse(ymd); Calendar cc=Calendar.getInstance(); cc.setTime(dt);
        String[] wk={"周日","周一","周二","周三","周四","周五","周六"}; lab+=" "+wk[cc.get(Calendar.DAY_OF_WEEK)-1];
      }catch(Exception ignore){}
      return lab;
    }catch(Exception e){ return ymd; }
  }

  private LinearLayout entryRow(final Db.Record r){
    LinearLayout row=Ui.row(this); row.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,8));
    String cat=r.category==null?"":r.category;
    TextView iconT=new TextView(this);
    // The icon shows the category's first character, or a dot when the category is empty or null.
    iconT.setText(cat.isEmpty()?"·":cat.substring(0,1)); iconT.setTextSize(13); iconT.setTextColor(Color.WHITE);
    iconT.setGravity(Gravity.CENTER); iconT.setBackground(Ui.card(colorOf(cat),8,this));
    int s=Ui.dp(this,32); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(s,s); ip.setMargins(0,0,Ui.dp(this,10),0);
    row.addView(iconT, ip);
    LinearLayout mid=new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL);
    mid.addView(Ui.tv(this,cat.isEmpty()?"未分类":cat,15,Ui.TEXT,Typeface.NORMAL));
    mid.addView(Ui.tv(this, r.day,12,Ui.GRAY,Typeface.NORMAL));
    if(r.note!=null&&!r.note.isEmpty()) mid.addView(Ui.tv(this,r.note,12,Ui.GRAY,Typeface.NORMAL));
    row.addView(mid, Ui.lpw(1));
    // Only the type "in" counts as income; any other type is shown as a red spending amount with a
    // minus sign.
    boolean isIn=r.type.equals("in");
    TextView amt=Ui.tv(this, (isIn?"+":"-")+Ui.money(r.amount), 16, isIn?Ui.GREEN:Ui.RED, Typeface.BOLD);
    amt.setGravity(Gravity.RIGHT); row.addView(amt);
    // A long press opens a two-item menu: item 0 edits, and item 1 asks for confirmation before
    // deleting.
    row.setOnLongClickListener(v->{
      new android.app.AlertDialog.Builder(this).setTitle(r.category+" · "+Ui.money(r.amount))
        .setItems(new String[]{"✏ 编辑","🗑 删除"},(d,w)->{
          // The editor gets the record id as the recordId extra, and the page refreshes through
          // onResume when the editor returns.
          if(w==0){ Intent i=new Intent(this,AddRecordActivity.class); i.putExtra("recordId",r.id); startActivity(i); }
          else { new android.app.AlertDialog.Builder(this).setMessage("删除这笔「"+r.category+" "+Ui.money(r.amount)+"」？")
            .setPositiveButton("删除",(d2,w2)->{db.deleteRecord(r.id); render(); Toast.makeText(this,"已删除",Toast.LENGTH_SHORT).show();})
            .setNegativeButton("取消",null).show(); } }).show();
      // Returning true consumes the long press.
      return true; });
    return row;
  }
  /**
   * The hash is the sum of the name's character codes modulo 9. For "AB", 65 + 66 = 131 and 131 %
   * 9 = 5, so index 5 is used. An empty name sums to 0 and takes index 0.
   */
  private int colorOf(String cat){ int h=0; for(char ch:cat.toCharArray()) h+=ch; return CAT_COLORS[Math.abs(h)%CAT_COLORS.length]; }

  // ====== 图表页（支持 周/月/年 趋势 + 分类占比）======
  private void renderChart(){
    // 账本切换条（顶部，影响图表数据范围）
    content.addView(ledgerRow());
    // 收/支切换
    LinearLayout tr=new LinearLayout(this); tr.setOrientation(LinearLayout.HORIZONTAL); tr.setGravity(Gravity.CENTER);
    tr.setPadding(0,Ui.dp(this,4),0,Ui.dp(this,6));
    // Each pair holds the code stored in chartType and the label shown. The selected one is drawn
    // filled, and tapping re-renders the whole page.
    for(String[] p:new String[][]{{"out","支出"},{"in","收入"}}){
      Button b=Ui.outlineBtn(this,p[1]); boolean on=chartType.equals(p[0]);
      b.setTextColor(on?Color.WHITE:Ui.BLUE); b.setBackground(Ui.card(on?Ui.BLUE:Color.WHITE,20,this));
      final String code=p[0]; b.setOnClickListener(v->{chartType=code; render();}); tr.addView(b);
    }
    content.addView(tr);
    // 周 / 月 / 年 切换
    LinearLayout per=new LinearLayout(this); per.setOrientation(LinearLayout.HORIZONTAL); per.setGravity(Gravity.CENTER);
    per.setPadding(0,Ui.dp(this,2),0,Ui.dp(this,10));
    for(String[] p:new String[][]{{"week","周"},{"month","月"},{"year","年"}}){
      Button b=Ui.outlineBtn(this,p[1]); boolean on=chartPeriod.equals(p[0]);
      b.setTextColor(on?Color.WHITE:Ui.BLUE); b.setBackground(Ui.card(on?Ui.BLUE:Color.WHITE,20,this));
      final String code=p[0]; b.setOnClickListener(v->{chartPeriod=code; render();}); per.addView(b);
    }
    content.addView(per);

    // Week and year both use viewYear and viewMonth as their reference point, and their totals are
    // summed from the returned trend points.
    if("year".equals(chartPeriod)){
      List<Db.TrendPoint> pts=db.trend("year", viewYear,viewMonth, chartType, ledgerId);
      double tot=0; for(Db.TrendPoint p:pts) tot+=p.value;
      LinearLayout c=Ui.cardBox(this);
      c.addView(Ui.detailRow(this, viewYear+"年合计", Ui.money(tot),Ui.TEXT));
      // The yearly average always divides by 12. A zero total shows a dash instead of an amount.
      c.addView(Ui.detailRow(this, "月均", tot>0?Ui.money(tot/12):"-",Ui.TEXT));
      content.addView(c);
      LinearLayout ch=Ui.cardBox(this); ch.addView(Ui.tv(this,"每月走势",14,Ui.GRAY,Typeface.BOLD));
      TrendChartView trv=new TrendChartView(this); trv.setData(pts); ch.addView(trv, Ui.lp(-1,-2)); content.addView(ch);
    } else if("week".equals(chartPeriod)){
      List<Db.TrendPoint> pts=db.trend("week", viewYear,viewMonth, chartType, ledgerId);
      double tot=0; for(Db.TrendPoint p:pts) tot+=p.value;
      LinearLayout c=Ui.cardBox(this);
      c.addView(Ui.detailRow(this, "本周合计", Ui.money(tot),Ui.TEXT));
      // The weekly average always divides by 7.
      c.addView(Ui.detailRow(this, "日均", tot>0?Ui.money(tot/7):"-",Ui.TEXT));
      content.addView(c);
      LinearLayout ch=Ui.cardBox(this); ch.addView(Ui.tv(this,"每日走势（本周）",14,Ui.GRAY,Typeface.BOLD));
      TrendChartView trv=new TrendChartView(this); trv.setData(pts); ch.addView(trv, Ui.lp(-1,-2)); content.addView(ch);
    } else {
      double tot=db.sumOfMonth(ym(),chartType, ledgerId);
      LinearLayout c=Ui.cardBox(this);
      c.addView(Ui.detailRow(this, chartType.equals("out")?"本月支出":"本月收入", Ui.money(tot),Ui.TEXT));
      // The monthly average divides by the real day count of the viewed month, for example 29 for
      // a leap-year February.
      int dim = daysInMonth(); c.addView(Ui.detailRow(this, "日均", tot>0?Ui.money(tot/dim):"-",Ui.TEXT));
      content.addView(c);
      LinearLayout ch=Ui.cardBox(this); ch.addView(Ui.tv(this,"每日走势",14,Ui.GRAY,Typeface.BOLD));
      TrendChartView trv=new TrendChartView(this); trv.setData(db.trend("month", viewYear,viewMonth, chartType, ledgerId));
      ch.addView(trv, Ui.lp(-1,-2)); content.addView(ch);
    }

    // 分类占比（饼图 + 列表）— 周/月/年都显示
    List<Db.RankItem> rank=db.rank(ym(),chartType, ledgerId);
    LinearLayout rc=Ui.cardBox(this);
    // The category breakdown always comes from the viewed month, whatever period is chosen, so the
    // title marks it as this month outside the month view.
    rc.addView(Ui.tv(this,"month".equals(chartPeriod)?"分类占比":"分类占比（本月）",14,Ui.GRAY,Typeface.BOLD));
    PieChartView pie=new PieChartView(this); pie.setData(rank); rc.addView(pie, Ui.lp(-1,-2));
    // The total used for the bars is the sum over the rank items themselves, so the bar shares add
    // up to the whole. The list is skipped when empty.
    if(!rank.isEmpty()){ double tot=0; for(Db.RankItem it:rank) tot+=it.total; for(Db.RankItem it:rank) rc.addView(rankRow(it,tot)); }
    content.addView(rc);
  }

  private int daysInMonth(){
    // The month is passed 0-based and the day is set to 1, so getActualMaximum reads the length of
    // the viewed month.
    Calendar c=Calendar.getInstance(); c.set(viewYear, viewMonth-1, 1);
    return c.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  private LinearLayout rankRow(Db.RankItem it, double tot){
    LinearLayout r=Ui.row(this); r.setPadding(0,Ui.dp(this,6),0,Ui.dp(this,6));
    r.addView(Ui.tv(this,it.category,14,Ui.TEXT,Typeface.NORMAL), new LinearLayout.LayoutParams(Ui.dp(this,72),-2));
    // With a weight sum of 1, the bar's weight becomes its share of the track's width.
    LinearLayout track=new LinearLayout(this); track.setWeightSum(1);
    track.setBackground(Ui.card(0xFFEFF1F5,6,this));
    LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,Ui.dp(this,16),1);
    tp.setMargins(Ui.dp(this,8),0,Ui.dp(this,8),0); track.setLayoutParams(tp);
    double frac=tot>0? it.total/tot : 0;
    View bar=new View(this); bar.setBackground(Ui.card(colorOf(it.category),6,this));
    // For example, 50 out of 200 gives a quarter of the track. Shares under 2% are raised to 2% so
    // small categories still show a sliver, and a zero total draws that minimum.
    track.addView(bar, new LinearLayout.LayoutParams(0,Ui.dp(this,16),(float)Math.max(0.02,frac)));
    r.addView(track);
    TextView pct=Ui.tv(this, Ui.money(it.total),13,Ui.TEXT,Typeface.BOLD); pct.setGravity(Gravity.RIGHT);
    r.addView(pct, new LinearLayout.LayoutParams(Ui.dp(this,92),-2));
    return r;
  }

  // ====== 工资页（本月大卡 + 月份列表）======
  private void renderSalary(){
    int m=Ui.dp(this,16);
    LinearLayout head=Ui.row(this); head.setPadding(m,m,m,Ui.dp(this,8));
    head.addView(Ui.tv(this,"工资",22,Ui.TEXT,Typeface.BOLD), Ui.lpw(1));
    Button yr=Ui.outlineBtn(this,"年度统计"); yr.setOnClickListener(v->startActivity(new Intent(this,StatsActivity.class)));
    head.addView(yr); content.addView(head);

    // The salary page uses today's real month, not the month being browsed on the detail page.
    String now=new SimpleDateFormat("yyyy-MM",Locale.CHINA).format(new Date());
    Db.MonthRecord cur=db.get(now);
    content.addView(salaryCard(now,cur,true));
    Button add=Ui.primaryBtn(this, cur==null?"＋ 记录本月工资":"＋ 记录其他月份");
    LinearLayout.LayoutParams ap=Ui.lp(-1,Ui.dp(this,48)); ap.setMargins(m,Ui.dp(this,4),m,Ui.dp(this,16));
    add.setOnClickListener(v->{
      // With no record for this month, the editor opens on this month. Otherwise it opens on the
      // previous calendar month, and Calendar.add carries January back into December of the year
      // before.
      Intent i=new Intent(this,EditMonthActivity.class);
      if(cur==null) i.putExtra("ym",now);
      else { Calendar c=Calendar.getInstance(); c.add(Calendar.MONTH,-1); i.putExtra("ym",new SimpleDateFormat("yyyy-MM",Locale.CHINA).format(c.getTime())); }
      startActivity(i); });
    content.addView(add, ap);

    // The history count in the heading is simply the size of the full list from db.all().
    List<Db.MonthRecord> all=db.all();
    TextView lt=Ui.tv(this,"历史记录（"+all.size()+"个月）",14,Ui.GRAY,Typeface.BOLD); lt.setPadding(m,0,m,Ui.dp(this,8));
    content.addView(lt);
    if(all.isEmpty()){ TextView e=Ui.tv(this,"还没有记过工资",14,Ui.GRAY,Typeface.NORMAL); e.setGravity(Gravity.CENTER); e.setPadding(m,Ui.dp(this,32),m,Ui.dp(this,32)); content.addView(e); }
    else for(Db.MonthRecord r:all) content.addView(salaryRow(r));
  }

  /** "yyyy-MM" → "y年M月"，本月大卡/列表共用 */
  private static String ymTitle(String ym, String tail){
    // Only an exact four-digit year, dash and two-digit month is reformatted, and the month's
    // leading zero is dropped, as in "07" becoming 7. Any other text, or an empty string for null,
    // is returned with the tail appended.
    if(ym!=null && ym.matches("\\d{4}-\\d{2}")){
      String[] a=ym.split("-"); int y=Integer.parseInt(a[0]), mo=Integer.parseInt(a[1]);
      return y+"年"+mo+"月"+tail;
    }
    return (ym==null?"":ym)+tail;
  }

  private LinearLayout salaryCard(String ym, Db.MonthRecord r, boolean isCur){
    LinearLayout c=Ui.cardBox(this);
    c.addView(Ui.tv(this, ymTitle(ym, isCur?"（本月）":"") + " 实发工资",14,Ui.GRAY,Typeface.NORMAL));
    // When the month has no record, a smaller grey placeholder replaces the amount, and the
    // breakdown below is skipped.
    TextView big=Ui.tv(this, r==null?"未记录":Ui.money(r.total()), r==null?22:32, r==null?Ui.GRAY:Ui.BLUE, Typeface.BOLD);
    big.setPadding(0,Ui.dp(this,6),0,Ui.dp(this,10)); c.addView(big);
    if(r!=null){
      c.addView(Ui.detailRow(this,"底薪", Ui.money(r.base),Ui.TEXT));
      c.addView(Ui.detailRow(this,"加班费（"+Ui.trim(r.otHours)+"h × "+Ui.money(r.otRate)+"/h）", Ui.money(r.otPay()),Ui.TEXT));
      c.addView(Ui.detailRow(this,"绩效奖", Ui.money(r.bonus),Ui.TEXT));
      // Other allowances and deductions appear only when nonzero, while base, overtime and bonus
      // lines are always listed.
      if(r.other!=0) c.addView(Ui.detailRow(this,"其他补贴", Ui.money(r.other),Ui.TEXT));
      if(r.deduct!=0) c.addView(Ui.detailRow(this,"扣款", "-"+Ui.money(r.deduct),Ui.RED));
      if(r.note!=null&&!r.note.isEmpty()){ TextView n=Ui.tv(this,"备注："+r.note,13,Ui.GRAY,Typeface.NORMAL); n.setPadding(0,Ui.dp(this,8),0,0); c.addView(n); }
      Button ed=Ui.outlineBtn(this,"编辑本月"); ed.setOnClickListener(v->{Intent i=new Intent(this,EditMonthActivity.class); i.putExtra("ym",ym); startActivity(i);});
      LinearLayout.LayoutParams ep=Ui.lp(-2,-2); ep.setMargins(0,Ui.dp(this,10),0,0); c.addView(ed, ep);
    }
    return c;
  }

  private LinearLayout salaryRow(final Db.MonthRecord r){
    int m=Ui.dp(this,16);
    LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
    row.setBackground(Ui.card(Color.WHITE,12,this)); row.setPadding(m,Ui.dp(this,12),m,Ui.dp(this,12));
    LinearLayout.LayoutParams lp=Ui.lp(-1,-2); lp.setMargins(m,0,m,Ui.dp(this,8)); row.setLayoutParams(lp);
    LinearLayout h=Ui.row(this);
    h.addView(Ui.tv(this, ymTitle(r.yearMonth,""),16,Ui.TEXT,Typeface.BOLD), Ui.lpw(1));
    TextView tot=Ui.tv(this,Ui.money(r.total()),16,Ui.BLUE,Typeface.BOLD); tot.setGravity(Gravity.RIGHT);
    h.addView(tot, Ui.lpw(1)); row.addView(h);
    // The subtitle joins only the parts present with " · " separators. Overtime needs positive
    // hours, and the bonus just needs to be nonzero.
    StringBuilder sub=new StringBuilder();
    if(r.otHours>0) sub.append("加班").append(Ui.trim(r.otHours)).append("h");
    if(r.bonus!=0) sub.append(sub.length()>0?" · ":"").append("绩效").append(Ui.trim(r.bonus));
    if(r.note!=null&&!r.note.isEmpty()) sub.append(sub.length()>0?" · ":"").append(r.note);
    if(sub.length()>0){ TextView s=Ui.tv(this,sub.toString(),13,Ui.GRAY,Typeface.NORMAL); s.setPadding(0,Ui.dp(this,4),0,0); row.addView(s); }
    // Tapping a history row opens the editor on that row's month.
    row.setOnClickListener(v->{ Intent i=new Intent(this,EditMonthActivity.class); i.putExtra("ym",r.yearMonth); startActivity(i); });
    return row;
  }

  // ====== 我的（收拢：多账本 / 定时记账 / 预算 / 债务 / 人情 / 提醒 / 设置 / 隐私 / 数据 / 统计 / 关于）======
  private void renderMe(){
    int m=Ui.dp(this,16);
    LinearLayout head=Ui.row(this); head.setPadding(m,m,m,Ui.dp(this,8));
    head.addView(Ui.tv(this,"我的",22,Ui.TEXT,Typeface.BOLD), Ui.lpw(1)); content.addView(head);

    // Each menu row only starts its activity; any changes show up through the render in onResume.
    content.addView(meRow("📒 多账本（个人 / 工地 / 家庭…）", v->startActivity(new Intent(this, LedgerActivity.class))));
    content.addView(meRow("➕ 定时记账（房租 / 话费自动记）", v->startActivity(new Intent(this, RecurringActivity.class))));
    content.addView(meRow("💡 记账提醒", v->startActivity(new Intent(this, ReminderActivity.class))));
    content.addView(meRow("🎯 预算设置", v->startActivity(new Intent(this, BudgetActivity.class))));
    content.addView(meRow("💰 债务应收应付（借出 / 欠款 / 还款）", v->startActivity(new Intent(this, DebtActivity.class))));
    content.addView(meRow("🎁 人情记账（礼尚往来）", v->startActivity(new Intent(this, GiftActivity.class))));
    content.addView(meRow("🤝 往来对账（债务 + 人情，按人合并）", v->startActivity(new Intent(this, CombinedActivity.class))));
    content.addView(meRow("🏷 分类管理", v->startActivity(new Intent(this, CategoriesActivity.class))));
    content.addView(meRow("⚙ 工资设置（底薪 / 时薪）", v->startActivity(new Intent(this, SettingsActivity.class))));
    content.addView(meRow("🔒 隐私密码", v->startActivity(new Intent(this, PinActivity.class))));
    content.addView(meRow("💾 数据备份 / 导出 / 恢复", v->startActivity(new Intent(this, DataActivity.class))));
    content.addView(meRow("📊 工资年度统计", v->startActivity(new Intent(this, StatsActivity.class))));
    content.addView(meRow("📱 关于我们", v->startActivity(new Intent(this, AboutActivity.class))));
    // This entry runs Updater.checkNow directly instead of opening a screen.
    content.addView(meRow("🔄 检查新版本", v->Updater.checkNow(this)));

    LinearLayout about=Ui.cardBox(this);
    about.addView(Ui.tv(this,"大明小账本",16,Ui.TEXT,Typeface.BOLD));
    TextView ver=Ui.tv(this,"v"+Updater.versionName(this)+" · 账本 + 记薪 + 多账本\n数据只存在本机，不上传任何内容",13,Ui.GRAY,Typeface.NORMAL);
    ver.setPadding(0,Ui.dp(this,6),0,0);
    about.addView(ver);
    content.addView(about);
  }

  private View meRow(String label, View.OnClickListener go){
    LinearLayout r=Ui.row(this); r.setBackground(Ui.card(Color.WHITE,12,this));
    r.setPadding(Ui.dp(this,16),Ui.dp(this,14),Ui.dp(this,16),Ui.dp(this,14));
    LinearLayout.LayoutParams lp=Ui.lp(-1,-2); lp.setMargins(Ui.dp(this,12),Ui.dp(this,6),Ui.dp(this,12),Ui.dp(this,6));
    r.setLayoutParams(lp);
    // The label takes weight 1, which pushes the chevron to the row's right edge.
    r.addView(Ui.tv(this,label,15,Ui.TEXT,Typeface.NORMAL), Ui.lpw(1));
    r.addView(Ui.tv(this,"›",20,Ui.GRAY,Typeface.NORMAL));
    r.setOnClickListener(go); return r;
  }
}
