// Stand-in for the plant's web service (the .ashx handler the app calls), used only by tests and
// the local demo. Not part of the app.
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service over HTTP on 127.0.0.1: a form POST with MethodName and one field per parameter,
 * answered by {"Status","ErrorMessage","Data":[rows]}. Each instance has its own in-memory H2
 * database built from /schema.sql and /seed.sql on the class path.
 */
public final class StubService {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final Pattern TIME = Pattern.compile(
            "(\\d{1,2})/(\\d{1,2})/(\\d{4})(?:\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*", Pattern.DOTALL);

    private final Connection db;
    private final HttpServer server;

    private record Reply(boolean ok, String msg, List<Map<String, Object>> data) {}

    private StubService(int port) throws Exception {
        String url = "jdbc:h2:mem:stub" + SEQ.incrementAndGet() + "_" + System.nanoTime()
                + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        db = new org.h2.Driver().connect(url, new Properties());
        for (String f : new String[]{"/schema.sql", "/seed.sql"}) {
            try (InputStream in = StubService.class.getResourceAsStream(f)) {
                if (in == null) throw new IllegalStateException(f + " is not on the class path");
                org.h2.tools.RunScript.execute(db, new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public static StubService start(int port) {
        try {
            return new StubService(port);
        } catch (Exception e) {
            throw new IllegalStateException("Service stand-in did not start: " + e, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String link() { return "127.0.0.1:" + port() + "/api/handler.ashx"; }

    public void stop() {
        server.stop(0);
        synchronized (db) {
            try (Statement st = db.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException ignored) {
                // already closed
            }
        }
    }

    /** Runs any SQL on this instance's database (tests read what was stored); times as LocalDateTime. */
    public List<Map<String, Object>> query(String sql, Object... params) {
        try {
            return rows(sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        StubService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Service stand-in listening on http://" + s.link());
    }

    // ---- transport ----

    private void serve(HttpExchange ex) {
        try (ex) {
            Map<String, String> form = new HashMap<>();
            parseForm(form, ex.getRequestURI().getRawQuery());
            parseForm(form, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = handle(form).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void parseForm(Map<String, String> into, String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private String handle(Map<String, String> form) {
        String method = form.getOrDefault("MethodName", "");
        Reply r;
        synchronized (db) {
            try {
                r = call(method, new P(form));
            } catch (Exception e) {
                r = fail(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Status", r.ok ? "Success" : "Failure");
        out.put("ErrorMessage", r.msg);
        out.put("Data", r.data);
        return Json.write(out);
    }

    // ---- the methods ----

    private Reply call(String m, P p) throws Exception {
        return switch (m) {
            case "ValidateUser" -> found(rows("SELECT EmpCode AS UserCode, SiteCode, EmpName FROM Employee"
                    + " WHERE UPPER(EmpCode) = UPPER(?) AND Password = ?", p.s("pStrUserCode"), p.s("pStrPassword")),
                    "Invalid User Code Or Password");
            case "GetEmpInfo" -> found(rows("SELECT EmpCode, EmpName, DeptName, DesgName, WorkEmail, WorkMobile,"
                    + " PersonalMobile, ReportsToName, EmpImage, SiteCode FROM Employee WHERE EmpCode = ?",
                    p.s("pStrEmpCode")), "Employee Not Found");
            case "GetWorkStations" -> ok(rows("SELECT StoreCode AS WorkStation, StoreName FROM WorkStation"
                    + " WHERE ParentId = ? ORDER BY StoreCode", p.i("pIntParentId")));
            case "GetMachines" -> ok(rows("SELECT MachineFamily, MachineName, MachineName AS MachineCode FROM Machine"
                    + " WHERE StoreCode = ? ORDER BY MachineFamily, MachineName", p.s("pStrStoreCode")));
            case "GetOutPutItems" -> ok(rows("SELECT ItemCode, PartNo, PartName FROM Item"
                    + " WHERE ItemType = 'O' AND StoreCode = ? ORDER BY PartNo", p.s("pStrStoreCode")));
            case "GetRejectionReasons" -> ok(rows("SELECT ReasonCode, ReasonDesc FROM RejectionReason ORDER BY ReasonCode"));
            case "GetLossReasons" -> ok(rows("SELECT LossReasonCode, LossReason FROM LossReason ORDER BY LossReasonCode"));
            case "GetItemOperations" -> ok(rows("SELECT o.Operation, o.OutPutItemCode, o.InputItemCode, i.PartNo,"
                    + " o.InputQty, ii.PartName AS InputItemDesc FROM ItemOperation o"
                    + " JOIN Item i ON i.ItemCode = o.OutPutItemCode LEFT JOIN Item ii ON ii.ItemCode = o.InputItemCode"
                    + " WHERE o.OutPutItemCode = ? AND o.EffectiveFrom <= ? ORDER BY o.Operation",
                    p.s("pStrProductCode"), or(p.date("pDtmAsOn"), LocalDate.now())));
            case "GetItemClosingStock" -> found(rows("SELECT StoreCode, ItemCode, Qty, AltQty FROM Stock"
                    + " WHERE StoreCode = ? AND ItemCode = ?", p.s("pStrStoreCode"), p.s("pStrItemCode")), "No Stock Found");
            case "ValidateItem" -> validateItem(p);
            case "ISRawMaterialItem" -> {
                Object raw = one("SELECT IsRawMaterial FROM Item WHERE ItemCode = ?", p.s("pStrItemCode"));
                yield Boolean.TRUE.equals(raw) ? ok("Raw Material Item", List.of())
                        : fail(raw == null ? "Item Not Found" : "Not A Raw Material Item");
            }
            case "ItemRejectionsEntry" -> itemRejections(p);
            case "GetPresentDieSetters" -> ok(rows("SELECT e.EmpCode, e.EmpName AS FullName FROM Employee e"
                    + " JOIN Attendance a ON a.EmpCode = e.EmpCode AND a.DutyDate = ?"
                    + " WHERE e.SiteCode = ? AND e.DeptId = ? AND e.DesgId = ? ORDER BY e.EmpName",
                    or(p.date("pDtmDutyDate"), LocalDate.now()), p.s("pStrSiteCode"), p.i("pIntParentDept"),
                    p.i("pIntDesgId")));
            // The filters are SQL text from the app, spliced as given; all else is bound.
            case "GetScheduleDetails" -> ok(rows("SELECT * FROM ScheduleView WHERE " + in(p.s("pStrScheduleFilter"))
                    + " AND (? = '' OR PSOrAssy = ?) ORDER BY MachineName, SchdBatchId",
                    p.s("pStrPSOrAssy"), p.s("pStrPSOrAssy")));
            case "GetBatchDetails" -> ok(rows("SELECT * FROM BatchView WHERE " + in(p.s("pStrBatchFilter"))
                    + " AND (" + (p.s("pStrAddnFilter").isBlank() ? "1=1" : p.s("pStrAddnFilter")) + ")"
                    + " AND (? = '' OR PSOrAssy = ?) ORDER BY MachineName, BatchId",
                    p.s("pStrPSOrAssy"), p.s("pStrPSOrAssy")));
            case "GetBatchNo" -> ok(List.of(row("BatchNo", nextBatchNo(p.s("pStrOutputItemCode"),
                    or(p.date("pDtmBatchDate"), LocalDate.now())))));
            case "GetDiesetterAndToolTiminigsOfBatchPreparation" -> ok(rows("SELECT b.DieSetterCode AS EmpCode,"
                    + " COALESCE(e.EmpName, '') AS EmpName, b.ToolRemovalTime, b.ToolSettingStartTime,"
                    + " b.ToolSettingEndTime, b.ToolReceivedTime, b.ToolUnloadStartTime, b.ToolUnloadEndTime"
                    + " FROM Batch b LEFT JOIN Employee e ON e.EmpCode = b.DieSetterCode WHERE b.BatchId = ?",
                    p.i("pStrBatchId")));
            // The machine's last end reading: its latest ended batch's, else the seeded reading.
            case "GetMachineElecEndReading" -> ok(rows("SELECT m.MachineName, COALESCE((SELECT b.ElecEndReading"
                    + " FROM Batch b WHERE b.MachineName = m.MachineName AND b.BatchEndTime IS NOT NULL"
                    + " ORDER BY b.BatchEndTime DESC FETCH FIRST 1 ROW ONLY), m.LastElecReading) AS LastReading"
                    + " FROM Machine m WHERE m.MachineName = ?", p.s("pStrMachineCode")));
            case "GetBoxesForPressShop" -> ok(rows("SELECT BoxNo, TrnIssueId, SiteId, IssueQty FROM Box"
                    + " WHERE SiteCode = ? AND ReceivedBatchId IS NULL ORDER BY BoxNo", p.s("pStrSiteCode")));
            case "IsBoxesReceived" -> ok(rows("SELECT CAST(COUNT(*) AS INT) AS BoxReceived FROM Box"
                    + " WHERE SiteCode = ? AND ReceivedBatchId = ?", p.s("pStrSiteCode"), p.i("pIntBatchId")));
            case "BatchDataNewEntry" -> prepStart(p, false);
            case "BatchDataUpdateEntry" -> prepStart(p, true);
            case "BatchDataPrepCompleteNewEntry" -> prepEnd(p, false);
            case "BatchDataPrepCompleteUpdateEntry" -> prepEnd(p, true);
            case "BatchDataStartBatchNewEntry" -> startBatch(p, false);
            case "BatchDataStartBatchUpdateEntry" -> startBatch(p, true);
            case "GetNextHourProductionTime" -> nextHour(p.i("pIntBatchId"));
            case "GetBatchHourProductionUpdateSelect" -> {
                List<Map<String, Object>> r = rows("SELECT HourProdTime AS HPEntryTime, '' AS HPEntry,"
                        + " AchievedQty AS AchdQty, AddnlInputQty AS InputQty, NoOfStrokes, RejectionQty AS RejQty,"
                        + " InputRejQty, PlannedQty FROM HourProduction WHERE BatchId = ? ORDER BY HourProdTime",
                        p.i("pIntBatchId"));
                for (Map<String, Object> x : r) x.put("HPEntry", hourLabel((LocalDateTime) x.get("HPEntryTime")));
                yield ok(r);
            }
            case "GetBatchProductionNew" -> production(p);
            case "BatchHourlyProductionNewEntry" -> hourly(p);
            case "GetEndStatus" -> endStatus(p.i("pIntBatchId"));
            case "GetBatchEndTimeV2" -> endBatch(p, false);
            case "GetBatchEndTimeUpdateV2" -> endBatch(p, true);
            case "BatchLossesNewEntry", "BatchLossesUpdateEntry" -> loss(p, m.contains("Update"));
            case "GetBatchLossesSummary" -> ok(rows("SELECT l.LossId, l.LossReasonCode, r.LossReason, l.FromTime,"
                    + " l.ToTime, l.LossMin, l.Remarks, l.MachineName AS MachineCode FROM BatchLoss l"
                    + " JOIN LossReason r ON r.LossReasonCode = l.LossReasonCode WHERE l.BatchId = ?"
                    + " ORDER BY l.FromTime, l.LossId", p.i("pIntBatchId")));
            // Losses of the machine in batches dated that day, one row per reason.
            case "GetLossesMachineAndDateWise" -> ok(rows("SELECT b.BatchDate, l.MachineName AS Machine,"
                    + " r.LossReason, CAST(SUM(l.LossMin) AS INT) AS TotalLoss,"
                    + " LISTAGG(NULLIF(l.Remarks, ''), ', ') WITHIN GROUP (ORDER BY l.FromTime) AS Remarks"
                    + " FROM BatchLoss l JOIN Batch b ON b.BatchId = l.BatchId"
                    + " JOIN LossReason r ON r.LossReasonCode = l.LossReasonCode"
                    + " WHERE l.MachineName = ? AND b.BatchDate = ? GROUP BY b.BatchDate, l.MachineName, r.LossReason"
                    + " ORDER BY r.LossReason", p.s("pStrMachineCode"), or(p.date("pStrFromDate"), LocalDate.now())));
            case "BatchHourRejectionEntry" -> hourRejection(p);
            default -> fail("Unknown method " + m);
        };
    }

    private static String in(String filter) {
        return filter.isBlank() ? "1=1" : "Status IN (" + filter + ")";
    }

    private String nextBatchNo(String item, LocalDate date) throws SQLException {
        Object n = one("SELECT COUNT(*) FROM Batch WHERE BatchDate = ? AND (OPRefItemCode = ? OR OPItemCode = ?)",
                date, item, item);
        return String.valueOf(((Number) n).longValue() + 1);
    }

    private Reply validateItem(P p) throws SQLException {
        Object stock = one("SELECT Qty FROM Stock WHERE StoreCode = ? AND ItemCode = ?",
                p.s("pStrStoreCode"), p.s("pStrItemCode"));
        if (stock == null) return fail("No Stock Found");
        double qty = or(p.d("pDecRejQty"), 0.0), have = ((Number) stock).doubleValue();
        return qty > have ? fail("Rejection Qty " + num(qty) + " Is More Than Stock " + num(have)) : ok("", List.of());
    }

    private Reply itemRejections(P p) throws SQLException {
        List<Map<String, Object>> list = Json.rows(p.s("pStrJSON"));
        if (list.isEmpty()) return fail("No Rejections To Save");
        for (Map<String, Object> o : list) {
            P r = new P(o);
            exec("INSERT INTO ItemRejection (ItemCode, ItemSrNo, ProdStoreCode, EntDeviceId, EntUserCode, Remarks,"
                    + " ReasonCode, RejQty, InputOutput, TrToSuppRejStore, RejDeviceEntryDate)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", r.s("ItemCode"), r.i("ItemSrNo"),
                    r.s("ProdStoreCode"), r.s("EntDeviceId"), r.s("EntUserCode"), r.s("Remarks"), r.s("ReasonCode"),
                    r.d("RejQty"), r.s("InputOutput"), "true".equalsIgnoreCase(r.s("TrToSuppRejStore")),
                    or(r.date("RejDeviceEntryDate"), LocalDate.now()));
        }
        return ok("Rejections Saved Successfully", List.of());
    }

    /** BatchDataNewEntry / BatchDataUpdateEntry: preparation start. Edit sends InputQtyRecd as a difference. */
    private Reply prepStart(P p, boolean edit) throws SQLException {
        P b = first(p.s("pStrJSON"));
        List<Map<String, Object>> mp = Json.rows(p.s("pStrJSONMP"));
        P die = new P(mp.isEmpty() ? Map.of() : mp.get(0));
        String dieCode = die.s("EmpCode").isEmpty() ? null : die.s("EmpCode");
        LocalDateTime rem = p.t("pStrToolRemovalTime"), tss = p.t("pStrToolSettingStartTime"),
                tse = p.t("pStrToolSettingEndTime"), prep = b.t("PrepStartTime");
        int id;
        String no;
        if (!edit) {
            Integer sid = b.i("SchdBatchId");
            Object st = one("SELECT Status FROM Schedule WHERE SchdBatchId = ?", sid);
            if (st == null) return fail("Schedule Not Found");
            if (!"01".equals(st)) return fail("Schedule Already Taken For A Batch");
            if (prep == null) return fail("Preparation Start Time Is Required");
            LocalDate date = or(b.date("BatchDate"), LocalDate.now());
            no = b.s("BatchNo").isEmpty() ? nextBatchNo(b.s("OPRefItemCode"), date) : b.s("BatchNo");
            id = insert("INSERT INTO Batch (BatchNo, BatchDate, SchdBatchId, StoreCode, OPItemCode, OPRefItemCode,"
                    + " OprCode, MFCode, MachineName, IsNewSetup, SchdQty, NoOfOpr, IPItemCode, InputQtyRecd,"
                    + " InputRecdOn, ToolCode, PrepStartTime, ElecStartReading, Status, UserCode, DeviceID, CreatedOn,"
                    + " DieSetterCode, DieSetterInTime, ToolRemovalTime, ToolSettingStartTime, ToolSettingEndTime)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    no, date, sid, b.s("StoreCode"), b.s("OPItemCode"), b.s("OPRefItemCode"), b.s("OprCode"),
                    b.s("MFCode"), b.s("MachineCode"), b.s("IsNewSetup"), or(b.i("SchdQty"), 0),
                    or(b.d("NoOfOpr"), 0.0), b.s("IPItemCode"), or(b.i("InputQtyRecd"), 0), or(b.t("InputRecdOn"), prep),
                    b.s("ToolCode"), prep, or(b.d("ElecStartReading"), 0.0), b.s("Status").isEmpty() ? "02" : b.s("Status"),
                    b.s("UserCode"), b.s("DeviceID"), or(b.t("CreatedOn"), LocalDateTime.now()), dieCode,
                    die.t("InTime"), rem, tss, tse);
            exec("UPDATE Schedule SET Status = '02' WHERE SchdBatchId = ?", sid);
        } else {
            id = or(b.i("BatchId"), 0);
            no = (String) one("SELECT BatchNo FROM Batch WHERE BatchId = ?", id);
            if (no == null) return fail("Batch Not Found");
            exec("UPDATE Batch SET IsNewSetup = ?, MFCode = COALESCE(NULLIF(?, ''), MFCode),"
                    + " MachineName = COALESCE(NULLIF(?, ''), MachineName), InputQtyRecd = InputQtyRecd + ?,"
                    + " InputRecdOn = COALESCE(?, InputRecdOn), PrepStartTime = COALESCE(?, PrepStartTime),"
                    + " ElecStartReading = COALESCE(?, ElecStartReading), DieSetterCode = COALESCE(?, DieSetterCode),"
                    + " DieSetterInTime = COALESCE(?, DieSetterInTime), ToolRemovalTime = COALESCE(?, ToolRemovalTime),"
                    + " ToolSettingStartTime = COALESCE(?, ToolSettingStartTime),"
                    + " ToolSettingEndTime = COALESCE(?, ToolSettingEndTime) WHERE BatchId = ?",
                    b.s("IsNewSetup"), b.s("MFCode"), b.s("MachineCode"), or(b.i("InputQtyRecd"), 0),
                    b.t("InputRecdOn"), prep, b.d("ElecStartReading"), dieCode, die.t("InTime"), rem, tss, tse, id);
        }
        receiveBoxes(p.s("pStrJSONBoxReceived"), id);
        return ok(edit ? "Batch Preparation Updated Successfully" : "Batch " + no + " Preparation Started Successfully",
                List.of(row("BatchId", id, "BatchNo", no)));
    }

    /** Marks the sent boxes received by the batch (a row's BatchId 0 means the given batch). */
    private void receiveBoxes(String json, int batchId) throws SQLException {
        for (Map<String, Object> o : Json.rows(json)) {
            P x = new P(o);
            int bid = or(x.i("BatchId"), 0) > 0 ? x.i("BatchId") : batchId;
            exec("UPDATE Box SET ReceivedBatchId = ?, ReceivedOn = ? WHERE BoxNo = ? AND ReceivedBatchId IS NULL",
                    bid, LocalDateTime.now(), x.s("BoxNo"));
        }
    }

    /** Preparation complete. The app sends NoOfTrail* keys (differences in edit); stored as NoOfTrial*. */
    private Reply prepEnd(P p, boolean edit) throws SQLException {
        P b = first(p.s("pStrJSON"));
        Integer id = b.i("BatchId");
        List<Map<String, Object>> cur = rows("SELECT PrepEndTime FROM Batch WHERE BatchId = ?", id);
        if (cur.isEmpty()) return fail("Batch Not Found");
        if (!edit && cur.get(0).get("PrepEndTime") != null) return fail("Batch Preparation Already Completed");
        if (!edit && b.t("PrepEndTime") == null) return fail("Preparation End Time Is Required");
        String add = edit ? "%1$s = %1$s + ?" : "%1$s = ?";
        StringBuilder trials = new StringBuilder();
        for (String c : new String[]{"NoOfTrialStrokes", "NoOfTrialParts", "NoOfTrialAccptPart", "NoOfTrialBlanks",
                "NoOfTrialBlanksRej"}) trials.append(String.format(add, c)).append(", ");
        exec("UPDATE Batch SET PrepEndTime = COALESCE(?, PrepEndTime), MachineCondition = ?,"
                + " MachineConditionRem = COALESCE(?, MachineConditionRem), ToolCondition = ?,"
                + " ToolConditionRem = COALESCE(?, ToolConditionRem), " + trials + "PrepStatus = ?, ChngReason = ?,"
                + " CancelOn = COALESCE(?, CancelOn), CancelBy = COALESCE(NULLIF(?, ''), CancelBy),"
                + " Status = COALESCE(NULLIF(?, ''), Status) WHERE BatchId = ?",
                b.t("PrepEndTime"), b.s("MachineCondition"), b.has("MachineConditionRem") ? b.s("MachineConditionRem") : null,
                b.s("ToolCondition"), b.has("ToolConditionRem") ? b.s("ToolConditionRem") : null,
                or(b.d("NoOfTrailStrokes"), 0.0), or(b.i("NoOfTrailParts"), 0), or(b.i("NoOfTrailAccptParts"), 0),
                or(b.i("NoOfTrailBlanks"), 0), or(b.i("NoOfTrailBlanksRej"), 0), b.s("PrepStatus"),
                p.s("pStrChngReason"), p.t("pDtmCancelOn"), p.s("pStrCancelBy"), b.s("Status"), id);
        return ok(edit ? "Batch Preparation Complete Updated Successfully" : "Batch Preparation Completed Successfully",
                List.of());
    }

    private Reply startBatch(P p, boolean edit) throws SQLException {
        Integer id = p.i("pIntBatchId");
        List<Map<String, Object>> cur = rows("SELECT PrepEndTime, BatchStartTime FROM Batch WHERE BatchId = ?", id);
        LocalDateTime t = p.t("pDtmBatchStartTime");
        if (cur.isEmpty()) return fail("Batch Not Found");
        if (t == null) return fail("Batch Start Time Is Required");
        if (!edit && cur.get(0).get("PrepEndTime") == null) return fail("Batch Preparation Is Not Completed");
        if (!edit && cur.get(0).get("BatchStartTime") != null) return fail("Batch Already Started");
        exec("UPDATE Batch SET BatchStartTime = ?, Status = ? WHERE BatchId = ?", t,
                p.s("pStrStatus").isEmpty() ? "03" : p.s("pStrStatus"), id);
        return ok(edit ? "Batch Start Updated Successfully" : "Batch Started Successfully", List.of());
    }

    /** The hour after the last entered hour, else the hour the batch started in. */
    private Reply nextHour(Integer id) throws SQLException {
        List<Map<String, Object>> r = rows("SELECT BatchStartTime, (SELECT MAX(h.HourProdTime) FROM HourProduction h"
                + " WHERE h.BatchId = b.BatchId) AS LastHour FROM Batch b WHERE b.BatchId = ?", id);
        if (r.isEmpty()) return fail("Batch Not Found");
        LocalDateTime start = (LocalDateTime) r.get(0).get("BatchStartTime"), last = (LocalDateTime) r.get(0).get("LastHour");
        if (start == null) return fail("Batch Not Started");
        LocalDateTime next = last != null ? last.truncatedTo(ChronoUnit.HOURS).plusHours(1) : start.truncatedTo(ChronoUnit.HOURS);
        return ok(List.of(row("HPEntryTime", next, "HPEntry", hourLabel(next))));
    }

    private static String hourLabel(LocalDateTime t) {
        return String.format("%02d:00 - %02d:00", t.getHour(), (t.getHour() + 1) % 24);
    }

    /**
     * Production so far: ProdQty = sum of achieved, RejQty = hourly rejections + rejection entries,
     * BalQty = SchdQty - ProdQty, StrokesPerQty = schedule strokes / SchdQty, BalStrokes = BalQty *
     * StrokesPerQty, StrokesPerHr = strokes entered / hours entered, or (no hour yet) schedule
     * strokes / 8 (one shift).
     */
    private Reply production(P p) throws SQLException {
        List<Map<String, Object>> r = rows("SELECT b.SchdQty, b.NoOfOpr, COALESCE(SUM(h.AchievedQty), 0) AS Prod,"
                + " COALESCE(SUM(h.RejectionQty), 0) + (SELECT COALESCE(SUM(x.RejQty), 0) FROM HourRejection x"
                + " WHERE x.BatchId = b.BatchId) AS Rej, COALESCE(SUM(h.NoOfStrokes), 0) AS Strokes,"
                + " COUNT(h.BatchId) AS Hours FROM Batch b LEFT JOIN HourProduction h ON h.BatchId = b.BatchId"
                + " WHERE b.BatchId = ? OR (? IS NULL AND b.StoreCode = ? AND b.OPItemCode = ? AND b.OprCode = ?"
                + " AND b.MachineName = ? AND b.BatchEndTime IS NULL)"
                + " GROUP BY b.BatchId, b.SchdQty, b.NoOfOpr ORDER BY b.BatchId DESC",
                p.i("pIntBatchId"), p.i("pIntBatchId"), p.s("pStrStoreCode"), p.s("pStrItemCode"), p.s("pStrOprCode"),
                p.s("pStrMachineCode"));
        if (r.isEmpty()) return fail("Batch Not Found");
        Map<String, Object> x = r.get(0);
        double schd = dbl(x.get("SchdQty")), strokes = dbl(x.get("NoOfOpr")), prod = dbl(x.get("Prod")),
                hours = dbl(x.get("Hours")), perQty = schd > 0 ? strokes / schd : 0, bal = schd - prod,
                perHr = hours > 0 ? dbl(x.get("Strokes")) / hours : strokes / 8;
        return ok(List.of(row("SchdQty", schd, "ProdQty", prod, "RejQty", dbl(x.get("Rej")), "BalQty", bal,
                "BalStrokes", bal * perQty, "StrokesPerQty", perQty, "StrokesPerHr", perHr)));
    }

    /** A new hour row, or (same BatchId and HourProdTime, i.e. edit) the sent quantities added to it. */
    private Reply hourly(P p) throws SQLException {
        List<Map<String, Object>> list = Json.rows(p.s("pStrJSON"));
        if (list.isEmpty()) return fail("No Production Data To Save");
        int batchId = 0;
        for (Map<String, Object> o : list) {
            P h = new P(o);
            batchId = or(h.i("BatchId"), 0);
            LocalDateTime t = h.t("HourProdTime");
            if (one("SELECT BatchId FROM Batch WHERE BatchId = ?", batchId) == null) return fail("Batch Not Found");
            if (t == null) return fail("Production Hour Is Required");
            Object[] q = {or(h.i("PlannedQty"), 0), or(h.i("AchievedQty"), 0), or(h.i("RejectionQty"), 0),
                    or(h.i("AddnlInputQty"), 0), or(h.i("InputRejQty"), 0), or(h.d("NoOfStrokes"), 0.0),
                    h.s("UserCode"), h.s("DeviceId"), or(h.t("CreatedOn"), LocalDateTime.now()), batchId, t};
            if (one("SELECT BatchId FROM HourProduction WHERE BatchId = ? AND HourProdTime = ?", batchId, t) != null) {
                exec("UPDATE HourProduction SET PlannedQty = ?, AchievedQty = AchievedQty + ?,"
                        + " RejectionQty = RejectionQty + ?, AddnlInputQty = AddnlInputQty + ?,"
                        + " InputRejQty = InputRejQty + ?, NoOfStrokes = NoOfStrokes + ?, UserCode = ?, DeviceId = ?,"
                        + " CreatedOn = ? WHERE BatchId = ? AND HourProdTime = ?", q);
            } else {
                exec("INSERT INTO HourProduction (PlannedQty, AchievedQty, RejectionQty, AddnlInputQty, InputRejQty,"
                        + " NoOfStrokes, UserCode, DeviceId, CreatedOn, BatchId, HourProdTime, SchdBatchId, OPItemCode,"
                        + " IPItemCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        append(q, h.i("SchdBatchId"), h.s("OPItemCode"), h.s("IPItemCode")));
            }
        }
        receiveBoxes(p.s("pStrJSONBoxReceived"), batchId);
        return ok("Hourly Production Saved Successfully", List.of());
    }

    /**
     * GetEndStatus rule: ht = whole hours from BatchStartTime to now (to BatchEndTime once ended)
     * minus the hour rows entered, never below 0. The app hides Submit while ht > 0, i.e. while
     * an elapsed hour has no production entry. pStrBatchDate is not needed.
     */
    private Reply endStatus(Integer id) throws SQLException {
        List<Map<String, Object>> r = rows("SELECT BatchStartTime, BatchEndTime, (SELECT COUNT(*) FROM HourProduction h"
                + " WHERE h.BatchId = b.BatchId) AS Entered FROM Batch b WHERE b.BatchId = ?", id);
        if (r.isEmpty()) return fail("Batch Not Found");
        LocalDateTime start = (LocalDateTime) r.get(0).get("BatchStartTime");
        LocalDateTime upto = or((LocalDateTime) r.get(0).get("BatchEndTime"), LocalDateTime.now());
        long hours = start == null ? 0 : Duration.between(start, upto).toHours();
        long ht = Math.max(0, hours - ((Number) r.get(0).get("Entered")).longValue());
        return ok(List.of(row("ht", (int) ht)));
    }

    private Reply endBatch(P p, boolean edit) throws SQLException {
        Integer id = p.i("pIntBatchId");
        List<Map<String, Object>> cur = rows("SELECT BatchStartTime, BatchEndTime FROM Batch WHERE BatchId = ?", id);
        LocalDateTime end = p.t("pStrBatchEndTime");
        if (cur.isEmpty()) return fail("Batch Not Found");
        if (end == null) return fail("Batch End Time Is Required");
        if (!edit && cur.get(0).get("BatchStartTime") == null) return fail("Batch Not Started");
        if (!edit && cur.get(0).get("BatchEndTime") != null) return fail("Batch Already Ended");
        exec("UPDATE Batch SET BatchEndTime = ?, ElecStartReading = COALESCE(?, ElecStartReading),"
                + " ElecEndReading = COALESCE(?, ElecEndReading), Status = ?,"
                + " ToolUnloadStartTime = COALESCE(?, ToolUnloadStartTime),"
                + " ToolUnloadEndTime = COALESCE(?, ToolUnloadEndTime), ToolReceivedTime = COALESCE(?, ToolReceivedTime),"
                + " BatchEndRemarks = ? WHERE BatchId = ?", end, p.d("pDecElecStartReading"), p.d("pDecElecEndReading"),
                p.s("pStrStatus").isEmpty() ? "05" : p.s("pStrStatus"), p.t("pDtToolUnloadStartTime"),
                p.t("pDtToolUnloadEndTime"), p.t("pDtToolReceivedTime"), p.s("pStrRemarks"), id);
        return ok(edit ? "Batch End Updated Successfully" : "Batch Ended Successfully", List.of());
    }

    private Reply loss(P p, boolean edit) throws SQLException {
        LocalDateTime from = p.t("pDtmFromTime"), to = p.t("pDtmToTime");
        String reason = p.s("pStrLossReasonCode");
        if (one("SELECT LossReason FROM LossReason WHERE LossReasonCode = ?", reason) == null)
            return fail("Invalid Loss Reason");
        if (from == null || to == null) return fail("From Time And To Time Are Required");
        if (!to.isAfter(from)) return fail("To Time Should Be Greater Than From Time");
        int min = or(p.i("pIntLossMin"), (int) Duration.between(from, to).toMinutes());
        if (edit) {
            int n = exec("UPDATE BatchLoss SET LossReasonCode = ?, FromTime = ?, ToTime = ?, LossMin = ?, Remarks = ?,"
                    + " UserCode = ? WHERE LossId = ?", reason, from, to, min, p.s("pStrRemarks"), p.s("pStrUserCode"),
                    p.i("pIntLossId"));
            return n == 0 ? fail("Loss Not Found") : ok("Loss Updated Successfully", List.of());
        }
        Integer bid = p.i("pIntBatchId");
        if (one("SELECT BatchId FROM Batch WHERE BatchId = ?", bid) == null) return fail("Batch Not Found");
        int id = insert("INSERT INTO BatchLoss (BatchId, MachineName, LossReasonCode, FromTime, ToTime, LossMin, Remarks,"
                + " UserCode) VALUES (?, COALESCE(NULLIF(?, ''), (SELECT MachineName FROM Batch WHERE BatchId = ?)),"
                + " ?, ?, ?, ?, ?, ?)", bid, p.s("pStrMachineCode"), bid, reason, from, to, min, p.s("pStrRemarks"),
                p.s("pStrUserCode"));
        return ok("Loss Saved Successfully", List.of(row("LossId", id)));
    }

    private Reply hourRejection(P p) throws SQLException {
        Integer bid = p.i("pIntBatchId"), qty = p.i("pIntRejQty");
        if (one("SELECT BatchId FROM Batch WHERE BatchId = ?", bid) == null) return fail("Batch Not Found");
        if (p.s("pStrReasonCode").isEmpty()) return fail("Select Rejection Reason");
        if (qty == null || qty <= 0) return fail("Rejection Qty Should Be Greater Than 0");
        exec("INSERT INTO HourRejection (BatchId, ProdDateTime, ReasonCode, RejQty, UserCode) VALUES (?, ?, ?, ?, ?)",
                bid, p.t("pStrProdDateTime"), p.s("pStrReasonCode"), qty, p.s("pStrUserCode"));
        return ok("Rejection Saved Successfully", List.of());
    }

    // ---- helpers ----

    private static Reply ok(List<Map<String, Object>> data) { return new Reply(true, "", data); }

    private static Reply ok(String msg, List<Map<String, Object>> data) { return new Reply(true, msg, data); }

    private static Reply fail(String msg) { return new Reply(false, msg, List.of()); }

    private static Reply found(List<Map<String, Object>> data, String otherwise) {
        return data.isEmpty() ? fail(otherwise) : ok(data);
    }

    private static P first(String json) {
        List<Map<String, Object>> l = Json.rows(json);
        if (l.isEmpty()) throw new IllegalArgumentException("No Data To Save");
        return new P(l.get(0));
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static <T> T or(T v, T otherwise) { return v == null ? otherwise : v; }

    private static double dbl(Object o) { return o == null ? 0 : ((Number) o).doubleValue(); }

    private static String num(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    private static Object[] append(Object[] a, Object... more) {
        Object[] r = java.util.Arrays.copyOf(a, a.length + more.length);
        System.arraycopy(more, 0, r, a.length, more.length);
        return r;
    }

    private List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
        synchronized (db) {
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                for (int k = 0; k < args.length; k++) ps.setObject(k + 1, args[k]);
                List<Map<String, Object>> out = new ArrayList<>();
                if (!ps.execute()) return out;
                try (ResultSet rs = ps.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        for (int c = 1; c <= md.getColumnCount(); c++) {
                            int type = md.getColumnType(c);
                            m.put(md.getColumnLabel(c), type == Types.TIMESTAMP ? rs.getObject(c, LocalDateTime.class)
                                    : type == Types.DATE ? rs.getObject(c, LocalDate.class) : rs.getObject(c));
                        }
                        out.add(m);
                    }
                }
                return out;
            }
        }
    }

    private Object one(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> r = rows(sql, args);
        return r.isEmpty() ? null : r.get(0).values().iterator().next();
    }

    private int exec(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int k = 0; k < args.length; k++) ps.setObject(k + 1, args[k]);
            return ps.executeUpdate();
        }
    }

    private int insert(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int k = 0; k < args.length; k++) ps.setObject(k + 1, args[k]);
            ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) {
                k.next();
                return k.getInt(1);
            }
        }
    }

    /** One request's parameters (form fields) or one JSON row, read as text, number or time. */
    private static final class P {
        private final Map<String, ?> m;

        P(Map<String, ?> m) { this.m = m; }

        boolean has(String k) { return m.containsKey(k) && m.get(k) != null; }

        String s(String k) { return m.get(k) == null ? "" : String.valueOf(m.get(k)).trim(); }

        Double d(String k) {
            Object v = m.get(k);
            if (v instanceof Number n) return n.doubleValue();
            String t = s(k);
            if (t.isEmpty() || t.equals("null")) return null;
            try {
                return Double.valueOf(t);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number for " + k + ": " + t);
            }
        }

        Integer i(String k) {
            Double v = d(k);
            return v == null ? null : (int) Math.round(v);
        }

        LocalDateTime t(String k) {
            String v = s(k);
            if (v.isEmpty()) return null;
            Matcher x = TIME.matcher(v);
            if (!x.matches()) throw new IllegalArgumentException("Invalid date/time for " + k + ": " + v);
            return LocalDateTime.of(Integer.parseInt(x.group(3)), Integer.parseInt(x.group(2)),
                    Integer.parseInt(x.group(1)), x.group(4) == null ? 0 : Integer.parseInt(x.group(4)),
                    x.group(5) == null ? 0 : Integer.parseInt(x.group(5)),
                    x.group(6) == null ? 0 : Integer.parseInt(x.group(6)));
        }

        LocalDate date(String k) {
            LocalDateTime t = t(k);
            return t == null ? null : t.toLocalDate();
        }
    }
}
