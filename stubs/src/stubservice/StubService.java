// Stand-in for the plant's web service (the .ashx handler the app calls), used only by tests and
// the local demo. Not part of the app.
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.*;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The service over HTTP on 127.0.0.1: a form POST of MethodName plus one field per parameter,
 * answered by {"Status":"Success"|"Failure","ErrorMessage":..,"Data":[rows]}. Each instance has
 * its own in-memory H2 database built from /schema.sql and /seed.sql on the class path.
 * SQL here names its values :Name (the request field or JSON key as sent), :Name# (a number,
 * blank = 0), :Name@ (a dd/MM/yyyy date) or :Name! (a dd/MM/yyyy HH:mm[:ss] time); :Now, :Today.
 */
public final class StubService {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final Pattern NAMED = Pattern.compile(":([A-Za-z]\\w*)([#@!]?)");
    private static final Pattern TIME = Pattern.compile(
            "(\\d{1,2})/(\\d{1,2})/(\\d{4})(?:\\s+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?.*", Pattern.DOTALL);
    private static final Map<String, String> CASTS = Map.of("", "?", "#", "CAST(? AS DOUBLE)", "@", "CAST(? AS DATE)",
            "!", "CAST(? AS TIMESTAMP)");
    private static final String[] TRIALS = {"NoOfTrialStrokes", "NoOfTrialParts", "NoOfTrialAccptPart",
            "NoOfTrialBlanks", "NoOfTrialBlanksRej"};

    private static String hourLabel(String t) {
        return "FORMATDATETIME(" + t + ", 'HH:00 - ') || FORMATDATETIME(DATEADD('HOUR', 1, " + t + "), 'HH:00')";
    }

    /** Methods that are one SELECT. */
    private static final Map<String, String> SELECTS = Map.ofEntries(
        Map.entry("ValidateUser", "SELECT SiteCode FROM Employee"
            + " WHERE UPPER(EmpCode) = UPPER(:pStrUserCode) AND Password = :pStrPassword"),
        Map.entry("GetEmpInfo", "SELECT EmpCode, EmpName, DeptName, DesgName, WorkEmail, WorkMobile, PersonalMobile,"
            + " ReportsToName, EmpImage, SiteCode FROM Employee WHERE EmpCode = :pStrEmpCode"),
        Map.entry("GetWorkStations", "SELECT StoreCode AS WorkStation, StoreName FROM WorkStation"
            + " WHERE ParentId = :pIntParentId# ORDER BY StoreCode"),
        Map.entry("GetMachines", "SELECT MachineFamily, MachineName FROM Machine WHERE StoreCode = :pStrStoreCode"
            + " ORDER BY MachineFamily, MachineName"),
        Map.entry("GetOutPutItems", "SELECT ItemCode, PartNo, PartName FROM Item WHERE ItemType = 'O'"
            + " AND StoreCode = :pStrStoreCode ORDER BY PartNo"),
        Map.entry("GetRejectionReasons", "SELECT ReasonCode, ReasonDesc FROM RejectionReason ORDER BY ReasonCode"),
        Map.entry("GetLossReasons", "SELECT LossReasonCode, LossReason FROM LossReason ORDER BY LossReasonCode"),
        Map.entry("GetItemOperations", "SELECT o.Operation, o.OutPutItemCode, o.InputItemCode, i.PartNo, o.InputQty,"
            + " ii.PartName AS InputItemDesc FROM ItemOperation o JOIN Item i ON i.ItemCode = o.OutPutItemCode"
            + " LEFT JOIN Item ii ON ii.ItemCode = o.InputItemCode WHERE o.OutPutItemCode = :pStrProductCode"
            + " AND o.EffectiveFrom <= COALESCE(:pDtmAsOn@, :Today) ORDER BY o.Operation"),
        Map.entry("GetItemClosingStock", "SELECT StoreCode, ItemCode, Qty, AltQty FROM Stock"
            + " WHERE StoreCode = :pStrStoreCode AND ItemCode = :pStrItemCode"),
        Map.entry("GetPresentDieSetters", "SELECT e.EmpCode, e.EmpName AS FullName FROM Employee e JOIN Attendance a"
            + " ON a.EmpCode = e.EmpCode AND a.DutyDate = COALESCE(:pDtmDutyDate@, :Today) WHERE e.SiteCode = :pStrSiteCode"
            + " AND e.DeptId = :pIntParentDept# AND e.DesgId = :pIntDesgId# ORDER BY e.EmpName"),
        // Next batch number: batches of that part (or item) on that date, plus one.
        Map.entry("GetBatchNo", "SELECT CAST(COUNT(*) + 1 AS VARCHAR) AS BatchNo FROM Batch"
            + " WHERE BatchDate = COALESCE(:pDtmBatchDate@, :Today)"
            + " AND (OPRefItemCode = :pStrOutputItemCode OR OPItemCode = :pStrOutputItemCode)"),
        Map.entry("GetDiesetterAndToolTiminigsOfBatchPreparation", "SELECT b.DieSetterCode AS EmpCode,"
            + " e.EmpName, b.ToolRemovalTime, b.ToolSettingStartTime, b.ToolSettingEndTime, b.ToolReceivedTime,"
            + " b.ToolUnloadStartTime, b.ToolUnloadEndTime FROM Batch b"
            + " LEFT JOIN Employee e ON e.EmpCode = b.DieSetterCode WHERE b.BatchId = :pStrBatchId#"),
        // The machine's last end reading: that of its latest ended batch, else the seeded one.
        Map.entry("GetMachineElecEndReading", "SELECT m.MachineName, COALESCE((SELECT b.ElecEndReading FROM Batch b"
            + " WHERE b.MachineName = m.MachineName AND b.BatchEndTime IS NOT NULL ORDER BY b.BatchEndTime DESC"
            + " FETCH FIRST 1 ROW ONLY), m.LastElecReading) AS LastReading FROM Machine m"
            + " WHERE m.MachineName = :pStrMachineCode"),
        Map.entry("GetBoxesForPressShop", "SELECT BoxNo, TrnIssueId, SiteId, IssueQty FROM Box"
            + " WHERE SiteCode = :pStrSiteCode AND ReceivedBatchId IS NULL ORDER BY BoxNo"),
        Map.entry("IsBoxesReceived", "SELECT CAST(COUNT(*) AS INT) AS BoxReceived FROM Box"
            + " WHERE SiteCode = :pStrSiteCode AND ReceivedBatchId = :pIntBatchId#"),
        // The hour after the last entered hour, else the hour the batch started in.
        Map.entry("GetNextHourProductionTime", "SELECT t AS HPEntryTime, " + hourLabel("t") + " AS HPEntry FROM"
            + " (SELECT COALESCE(DATEADD('HOUR', 1, DATE_TRUNC('HOUR', MAX(h.HourProdTime))),"
            + " DATE_TRUNC('HOUR', b.BatchStartTime)) AS t FROM Batch b LEFT JOIN HourProduction h"
            + " ON h.BatchId = b.BatchId WHERE b.BatchId = :pIntBatchId# AND b.BatchStartTime IS NOT NULL"
            + " GROUP BY b.BatchId, b.BatchStartTime)"),
        Map.entry("GetBatchHourProductionUpdateSelect", "SELECT HourProdTime AS HPEntryTime, "
            + hourLabel("HourProdTime") + " AS HPEntry, AchievedQty AS AchdQty, AddnlInputQty AS InputQty,"
            + " NoOfStrokes FROM HourProduction"
            + " WHERE BatchId = :pIntBatchId# ORDER BY HourProdTime"),
        // The hourly screen's arithmetic: ProdQty = sum achieved; RejQty = sum of the hours' rejected qty
        // (an hour's rejection entries break that qty down by reason, so they are not added again);
        // BalQty = SchdQty - (ProdQty - RejQty); StrokesPerQty = schedule strokes / SchdQty;
        // BalStrokes = BalQty * StrokesPerQty;
        // StrokesPerHr = strokes entered / hours entered, before any hour: schedule strokes / 8 (a shift).
        Map.entry("GetBatchProductionNew", "SELECT SchdQty, Prod AS ProdQty, Rej AS RejQty, SchdQty - (Prod - Rej) AS BalQty,"
            + " (SchdQty - (Prod - Rej)) * PerQty AS BalStrokes, PerQty AS StrokesPerQty,"
            + " CASE WHEN Hrs > 0 THEN Strokes / Hrs ELSE NoOfOpr / 8 END AS StrokesPerHr FROM"
            + " (SELECT CAST(b.SchdQty AS DOUBLE) AS SchdQty, b.NoOfOpr, CAST(COALESCE(SUM(h.AchievedQty), 0) AS DOUBLE)"
            + " AS Prod, CAST(COALESCE(SUM(h.RejectionQty), 0) AS DOUBLE) AS Rej, COALESCE(SUM(h.NoOfStrokes), 0) AS Strokes,"
            + " COUNT(h.BatchId) AS Hrs, CASE WHEN b.SchdQty > 0 THEN b.NoOfOpr / b.SchdQty ELSE 0 END AS PerQty"
            + " FROM Batch b LEFT JOIN HourProduction h ON h.BatchId = b.BatchId WHERE b.BatchId = :pIntBatchId#"
            + " GROUP BY b.BatchId, b.SchdQty, b.NoOfOpr)"),
        // GetEndStatus rule: ht = whole hours from BatchStartTime to now (to BatchEndTime once ended)
        // minus the hour rows entered, never below 0. The app hides Submit while ht > 0, that is while
        // an elapsed hour of the batch has no production entry. pStrBatchDate is not needed.
        Map.entry("GetEndStatus", "SELECT CAST(GREATEST(0, COALESCE(DATEDIFF('SECOND', BatchStartTime,"
            + " COALESCE(BatchEndTime, :Now)) / 3600, 0) - (SELECT COUNT(*) FROM HourProduction h"
            + " WHERE h.BatchId = b.BatchId)) AS INT) AS ht FROM Batch b WHERE BatchId = :pIntBatchId#"),
        Map.entry("GetBatchLossesSummary", "SELECT l.LossId, l.LossReasonCode, r.LossReason, l.FromTime, l.ToTime,"
            + " l.LossMin, l.Remarks, l.MachineName AS MachineCode FROM BatchLoss l JOIN LossReason r"
            + " ON r.LossReasonCode = l.LossReasonCode WHERE l.BatchId = :pIntBatchId# ORDER BY l.FromTime, l.LossId"),
        // The machine's losses in batches dated that day, one row per reason.
        Map.entry("GetLossesMachineAndDateWise", "SELECT b.BatchDate, l.MachineName AS Machine, r.LossReason,"
            + " CAST(SUM(l.LossMin) AS INT) AS TotalLoss, LISTAGG(NULLIF(l.Remarks, ''), ', ')"
            + " WITHIN GROUP (ORDER BY l.FromTime) AS Remarks FROM BatchLoss l JOIN Batch b ON b.BatchId = l.BatchId"
            + " JOIN LossReason r ON r.LossReasonCode = l.LossReasonCode WHERE l.MachineName = :pStrMachineCode"
            + " AND b.BatchDate = COALESCE(:pStrFromDate@, :Today) GROUP BY b.BatchDate, l.MachineName, r.LossReason"
            + " ORDER BY r.LossReason"));

    /** Lookups that answer Failure with this message when they find no row. */
    private static final Map<String, String> NOT_FOUND = Map.of("ValidateUser", "Invalid User Code Or Password",
            "GetEmpInfo", "Employee Not Found", "GetItemClosingStock", "No Stock Found",
            "GetNextHourProductionTime", "Batch Not Found Or Not Started", "GetBatchProductionNew", "Batch Not Found",
            "GetEndStatus", "Batch Not Found");

    private final Connection db;
    private final HttpServer server;

    private record Reply(boolean ok, String msg, List<Map<String, Object>> data) {}

    private StubService(int port) throws Exception {
        db = new org.h2.Driver().connect("jdbc:h2:mem:stub" + SEQ.incrementAndGet() + "_" + System.nanoTime()
                + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", new Properties());
        for (String f : new String[]{"/schema.sql", "/seed.sql"}) {
            try (InputStream in = StubService.class.getResourceAsStream(f)) {
                if (in == null) throw new IllegalStateException(f + " is not on the class path");
                org.h2.tools.RunScript.execute(db, new InputStreamReader(in, UTF_8));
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

    public String link() { return "127.0.0.1:" + server.getAddress().getPort() + "/api/handler.ashx"; }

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

    /** Runs SQL with ? parameters on this instance's database (tests check what was stored);
     *  times come back as LocalDateTime, dates as LocalDate, decimals as Double. */
    public List<Map<String, Object>> query(String sql, Object... params) {
        synchronized (db) {
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                for (int k = 0; k < params.length; k++) ps.setObject(k + 1, params[k]);
                return ps.execute() ? read(ps.getResultSet()) : new ArrayList<>();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) {
        StubService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Service stand-in listening on http://" + s.link());
    }

    private void serve(HttpExchange ex) {
        try (ex) {
            Map<String, Object> form = new HashMap<>();
            for (String text : new String[]{ex.getRequestURI().getRawQuery(),
                    new String(ex.getRequestBody().readAllBytes(), UTF_8)}) {
                if (text == null || text.isEmpty()) continue;
                for (String pair : text.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
                }
            }
            String method = String.valueOf(form.getOrDefault("MethodName", ""));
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
            byte[] body = Json.write(out).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Reply call(String m, P p) throws Exception {
        if (SELECTS.containsKey(m)) {
            List<Map<String, Object>> r = rows(SELECTS.get(m), p);
            return r.isEmpty() && NOT_FOUND.containsKey(m) ? fail(NOT_FOUND.get(m)) : ok("", r);
        }
        return switch (m) {
            // The app sends these filters as SQL text ('02', PrepEndTime is null); they are spliced as given.
            case "GetScheduleDetails" -> ok("", rows("SELECT * FROM ScheduleView WHERE " + in(p.s("pStrScheduleFilter"))
                    + " AND COALESCE(:pStrPSOrAssy, '') IN ('', PSOrAssy) ORDER BY MachineName, SchdBatchId", p));
            case "GetBatchDetails" -> ok("", rows("SELECT * FROM BatchView WHERE " + in(p.s("pStrBatchFilter"))
                    + " AND (" + (p.s("pStrAddnFilter").isBlank() ? "TRUE" : p.s("pStrAddnFilter")) + ")"
                    + " AND COALESCE(:pStrPSOrAssy, '') IN ('', PSOrAssy) ORDER BY MachineName, BatchId", p));
            case "ValidateItem" -> {
                Object have = one("SELECT Qty FROM Stock WHERE StoreCode = :pStrStoreCode AND ItemCode = :pStrItemCode", p);
                double want = ((Number) p.val("pDecRejQty", "#")).doubleValue();
                yield have == null ? fail("No Stock Found") : want > ((Number) have).doubleValue()
                        ? fail("Rejection Qty " + num(want) + " Is More Than Stock " + num((Number) have)) : ok("", List.of());
            }
            case "ISRawMaterialItem" -> {
                Object raw = one("SELECT IsRawMaterial FROM Item WHERE ItemCode = :pStrItemCode", p);
                yield Boolean.TRUE.equals(raw) ? ok("Raw Material Item", List.of())
                        : fail(raw == null ? "Item Not Found" : "Not A Raw Material Item");
            }
            case "ItemRejectionsEntry" -> {
                List<Map<String, Object>> list = Json.rows(p.s("pStrJSON"));
                for (Map<String, Object> row : list) {
                    exec("INSERT INTO ItemRejection (ItemCode, ItemSrNo, ProdStoreCode, EntDeviceId, EntUserCode, Remarks,"
                            + " ReasonCode, RejQty, InputOutput, TrToSuppRejStore, RejDeviceEntryDate) VALUES (:ItemCode,"
                            + " :ItemSrNo#, :ProdStoreCode, :EntDeviceId, :EntUserCode, :Remarks, :ReasonCode, :RejQty#,"
                            + " :InputOutput, :TrToSuppRejStore, COALESCE(:RejDeviceEntryDate@, :Today))", new P(row));
                }
                yield list.isEmpty() ? fail("No Rejections To Save") : ok("Rejections Saved Successfully", List.of());
            }
            case "BatchDataNewEntry", "BatchDataUpdateEntry" -> prepStart(p, m.contains("Update"));
            case "BatchDataPrepCompleteNewEntry", "BatchDataPrepCompleteUpdateEntry" -> prepEnd(p, m.contains("Update"));
            case "BatchDataStartBatchNewEntry", "BatchDataStartBatchUpdateEntry" -> startBatch(p, m.contains("Update"));
            case "BatchHourlyProductionNewEntry" -> hourly(p);
            case "GetBatchEndTimeV2", "GetBatchEndTimeUpdateV2" -> endBatch(p, m.contains("Update"));
            case "BatchLossesNewEntry", "BatchLossesUpdateEntry" -> loss(p, m.contains("Update"));
            case "BatchHourRejectionEntry" -> {
                if (one("SELECT BatchId FROM Batch WHERE BatchId = :pIntBatchId#", p) == null) yield fail("Batch Not Found");
                if (p.s("pStrReasonCode").isEmpty()) yield fail("Select Rejection Reason");
                if (((Number) p.val("pIntRejQty", "#")).doubleValue() <= 0) yield fail("Rejection Qty Should Be Greater Than 0");
                exec("INSERT INTO HourRejection (BatchId, ProdDateTime, ReasonCode, RejQty, UserCode) VALUES"
                        + " (:pIntBatchId#, :pStrProdDateTime!, :pStrReasonCode, :pIntRejQty#, :pStrUserCode)", p);
                yield ok("Rejection Saved Successfully", List.of());
            }
            default -> fail("Unknown method " + m);
        };
    }

    private static String in(String filter) { return filter.isBlank() ? "TRUE" : "Status IN (" + filter + ")"; }

    /** BatchDataNewEntry / BatchDataUpdateEntry (preparation start); edit sends InputQtyRecd as a difference. */
    private Reply prepStart(P p, boolean edit) throws SQLException {
        P q = p.with(first(p.s("pStrJSONMP"))).with(first(p.s("pStrJSON")));
        if (!edit) {
            Object st = one("SELECT Status FROM Schedule WHERE SchdBatchId = :SchdBatchId#", q);
            if (st == null) return fail("Schedule Not Found");
            if (!"01".equals(st)) return fail("Schedule Already Taken For A Batch");
            if (q.val("PrepStartTime", "!") == null) return fail("Preparation Start Time Is Required");
            if (q.s("BatchNo").isEmpty()) q.put("BatchNo", one(SELECTS.get("GetBatchNo"),
                    q.with(Map.of("pStrOutputItemCode", q.s("OPRefItemCode"), "pDtmBatchDate", q.s("BatchDate")))));
            q.put("BatchId", insert("INSERT INTO Batch (BatchNo, BatchDate, SchdBatchId, StoreCode, OPItemCode,"
                    + " OPRefItemCode, OprCode, MFCode, MachineName, IsNewSetup, SchdQty, NoOfOpr, IPItemCode, InputQtyRecd,"
                    + " InputRecdOn, ToolCode, PrepStartTime, ElecStartReading, Status, UserCode, DeviceID, CreatedOn,"
                    + " DieSetterCode, DieSetterInTime, ToolRemovalTime, ToolSettingStartTime, ToolSettingEndTime) VALUES"
                    + " (:BatchNo, COALESCE(:BatchDate@, :Today), :SchdBatchId#, :StoreCode, :OPItemCode, :OPRefItemCode,"
                    + " :OprCode, :MFCode, :MachineCode, :IsNewSetup, :SchdQty#, :NoOfOpr#, :IPItemCode, :InputQtyRecd#,"
                    + " COALESCE(:InputRecdOn!, :PrepStartTime!), :ToolCode, :PrepStartTime!, :ElecStartReading#,"
                    + " COALESCE(NULLIF(:Status, ''), '02'), :UserCode, :DeviceID, COALESCE(:CreatedOn!, :Now),"
                    + " NULLIF(:EmpCode, ''), :InTime!, :pStrToolRemovalTime!, :pStrToolSettingStartTime!,"
                    + " :pStrToolSettingEndTime!)", q));
            exec("UPDATE Schedule SET Status = '02' WHERE SchdBatchId = :SchdBatchId#", q);
            // losses recorded while the schedule had no batch yet belong to the new batch
            exec("UPDATE BatchLoss SET BatchId = :BatchId# WHERE BatchId IS NULL AND SchdBatchId = :SchdBatchId#", q);
        } else if (exec("UPDATE Batch SET IsNewSetup = :IsNewSetup, MFCode = COALESCE(NULLIF(:MFCode, ''), MFCode),"
                + " MachineName = COALESCE(NULLIF(:MachineCode, ''), MachineName), InputQtyRecd = InputQtyRecd + :InputQtyRecd#,"
                + " InputRecdOn = COALESCE(:InputRecdOn!, InputRecdOn), PrepStartTime = COALESCE(:PrepStartTime!, PrepStartTime),"
                + " ElecStartReading = :ElecStartReading#, DieSetterCode = COALESCE(NULLIF(:EmpCode, ''), DieSetterCode),"
                + " DieSetterInTime = COALESCE(:InTime!, DieSetterInTime), ToolRemovalTime = COALESCE(:pStrToolRemovalTime!,"
                + " ToolRemovalTime), ToolSettingStartTime = COALESCE(:pStrToolSettingStartTime!, ToolSettingStartTime),"
                + " ToolSettingEndTime = COALESCE(:pStrToolSettingEndTime!, ToolSettingEndTime) WHERE BatchId = :BatchId#",
                q) == 0) return fail("Batch Not Found");
        receiveBoxes(q);
        return ok(edit ? "Batch Preparation Updated Successfully" : "Batch " + q.s("BatchNo")
                + " Preparation Started Successfully", List.of());
    }

    /** Marks the boxes in pStrJSONBoxReceived received by their batch (BatchId 0: the batch in q). */
    private void receiveBoxes(P q) throws SQLException {
        for (Map<String, Object> box : Json.rows(q.s("pStrJSONBoxReceived"))) {
            P b = new P(box);
            b.put("Batch", q.get("BatchId"));
            exec("UPDATE Box SET ReceivedBatchId = CASE WHEN :BatchId# > 0 THEN :BatchId# ELSE :Batch# END,"
                    + " ReceivedOn = :Now WHERE BoxNo = :BoxNo AND ReceivedBatchId IS NULL", b);
        }
    }

    /** Preparation complete. The app sends NoOfTrail* (differences in edit); stored as NoOfTrial*. */
    private Reply prepEnd(P p, boolean edit) throws SQLException {
        P q = p.with(first(p.s("pStrJSON")));
        List<Map<String, Object>> cur = rows("SELECT PrepEndTime FROM Batch WHERE BatchId = :BatchId#", q);
        if (cur.isEmpty()) return fail("Batch Not Found");
        if (!edit && cur.get(0).get("PrepEndTime") != null) return fail("Batch Preparation Already Completed");
        if (!edit && q.val("PrepEndTime", "!") == null) return fail("Preparation End Time Is Required");
        StringBuilder trials = new StringBuilder();
        for (String c : TRIALS) {
            q.put(c, q.get(c.replace("Trial", "Trail").replace("AccptPart", "AccptParts")));
            trials.append(c).append(" = ").append(edit ? c + " + " : "").append(':').append(c).append("#, ");
        }
        exec("UPDATE Batch SET " + trials + "PrepEndTime = COALESCE(:PrepEndTime!, PrepEndTime),"
                + " MachineCondition = :MachineCondition, MachineConditionRem = COALESCE(:MachineConditionRem,"
                + " MachineConditionRem), ToolCondition = :ToolCondition, ToolConditionRem = COALESCE(:ToolConditionRem,"
                + " ToolConditionRem), PrepStatus = :PrepStatus, ChngReason = :pStrChngReason,"
                + " CancelOn = COALESCE(:pDtmCancelOn!, CancelOn), CancelBy = COALESCE(NULLIF(:pStrCancelBy, ''), CancelBy),"
                + " Status = COALESCE(NULLIF(:Status, ''), Status) WHERE BatchId = :BatchId#", q);
        return ok(edit ? "Batch Preparation Complete Updated Successfully" : "Batch Preparation Completed Successfully",
                List.of());
    }

    private Reply startBatch(P p, boolean edit) throws SQLException {
        List<Map<String, Object>> cur = rows("SELECT PrepEndTime, BatchStartTime FROM Batch WHERE BatchId = :pIntBatchId#", p);
        if (cur.isEmpty()) return fail("Batch Not Found");
        if (p.val("pDtmBatchStartTime", "!") == null) return fail("Batch Start Time Is Required");
        if (!edit && cur.get(0).get("PrepEndTime") == null) return fail("Batch Preparation Is Not Completed");
        if (!edit && cur.get(0).get("BatchStartTime") != null) return fail("Batch Already Started");
        exec("UPDATE Batch SET BatchStartTime = :pDtmBatchStartTime!, Status = COALESCE(NULLIF(:pStrStatus, ''), '03')"
                + " WHERE BatchId = :pIntBatchId#", p);
        return ok(edit ? "Batch Start Updated Successfully" : "Batch Started Successfully", List.of());
    }

    /** A new hour row, or (same BatchId and HourProdTime: edit mode) the sent differences added to it. */
    private Reply hourly(P p) throws SQLException {
        List<Map<String, Object>> list = Json.rows(p.s("pStrJSON"));
        if (list.isEmpty()) return fail("No Production Data To Save");
        for (Map<String, Object> row : list) {
            P h = new P(row);
            if (one("SELECT BatchId FROM Batch WHERE BatchId = :BatchId#", h) == null) return fail("Batch Not Found");
            if (h.val("HourProdTime", "!") == null) return fail("Production Hour Is Required");
            if (exec("UPDATE HourProduction SET PlannedQty = :PlannedQty#, AchievedQty = AchievedQty + :AchievedQty#,"
                    + " RejectionQty = RejectionQty + :RejectionQty#, AddnlInputQty = AddnlInputQty + :AddnlInputQty#,"
                    + " InputRejQty = InputRejQty + :InputRejQty#, NoOfStrokes = NoOfStrokes + :NoOfStrokes#,"
                    + " UserCode = :UserCode, DeviceId = :DeviceId, CreatedOn = COALESCE(:CreatedOn!, :Now)"
                    + " WHERE BatchId = :BatchId# AND HourProdTime = :HourProdTime!", h) == 0) {
                exec("INSERT INTO HourProduction (BatchId, HourProdTime, SchdBatchId, OPItemCode, IPItemCode, PlannedQty,"
                        + " AchievedQty, RejectionQty, AddnlInputQty, InputRejQty, NoOfStrokes, UserCode, DeviceId, CreatedOn)"
                        + " VALUES (:BatchId#, :HourProdTime!, :SchdBatchId#, :OPItemCode, :IPItemCode, :PlannedQty#,"
                        + " :AchievedQty#, :RejectionQty#, :AddnlInputQty#, :InputRejQty#, :NoOfStrokes#, :UserCode,"
                        + " :DeviceId, COALESCE(:CreatedOn!, :Now))", h);
            }
            p.put("BatchId", h.get("BatchId"));
        }
        receiveBoxes(p);
        return ok("Hourly Production Saved Successfully", List.of());
    }

    private Reply endBatch(P p, boolean edit) throws SQLException {
        List<Map<String, Object>> cur = rows("SELECT BatchStartTime, BatchEndTime FROM Batch WHERE BatchId = :pIntBatchId#", p);
        if (cur.isEmpty()) return fail("Batch Not Found");
        if (p.val("pStrBatchEndTime", "!") == null) return fail("Batch End Time Is Required");
        if (!edit && cur.get(0).get("BatchStartTime") == null) return fail("Batch Not Started");
        if (!edit && cur.get(0).get("BatchEndTime") != null) return fail("Batch Already Ended");
        exec("UPDATE Batch SET BatchEndTime = :pStrBatchEndTime!, ElecStartReading = :pDecElecStartReading#,"
                + " ElecEndReading = :pDecElecEndReading#, Status = COALESCE(NULLIF(:pStrStatus, ''), '05'),"
                + " ToolUnloadStartTime = COALESCE(:pDtToolUnloadStartTime!, ToolUnloadStartTime),"
                + " ToolUnloadEndTime = COALESCE(:pDtToolUnloadEndTime!, ToolUnloadEndTime),"
                + " ToolReceivedTime = COALESCE(:pDtToolReceivedTime!, ToolReceivedTime), BatchEndRemarks = :pStrRemarks"
                + " WHERE BatchId = :pIntBatchId#", p);
        return ok(edit ? "Batch End Updated Successfully" : "Batch Ended Successfully", List.of());
    }

    /** BatchLossesNewEntry / BatchLossesUpdateEntry; LossMin defaults to the minutes between the times. */
    private Reply loss(P p, boolean edit) throws SQLException {
        LocalDateTime from = (LocalDateTime) p.val("pDtmFromTime", "!"), to = (LocalDateTime) p.val("pDtmToTime", "!");
        if (one("SELECT LossReason FROM LossReason WHERE LossReasonCode = :pStrLossReasonCode", p) == null)
            return fail("Invalid Loss Reason");
        if (from == null || to == null) return fail("From Time And To Time Are Required");
        if (!to.isAfter(from)) return fail("To Time Should Be Greater Than From Time");
        if (p.s("pIntLossMin").isEmpty()) p.put("pIntLossMin", java.time.Duration.between(from, to).toMinutes());
        if (edit) {
            return exec("UPDATE BatchLoss SET LossReasonCode = :pStrLossReasonCode, FromTime = :pDtmFromTime!,"
                    + " ToTime = :pDtmToTime!, LossMin = :pIntLossMin#, Remarks = :pStrRemarks, UserCode = :pStrUserCode"
                    + " WHERE LossId = :pIntLossId#", p) == 0 ? fail("Loss Not Found") : ok("Loss Updated Successfully", List.of());
        }
        // BatchId 0 is a schedule not yet prepared (pIntSchdBatchId): the loss waits for its batch
        if (one("SELECT BatchId FROM Batch WHERE BatchId = :pIntBatchId#", p) == null
                && one("SELECT SchdBatchId FROM Schedule WHERE SchdBatchId = :pIntSchdBatchId#", p) == null)
            return fail("Batch Not Found");
        exec("INSERT INTO BatchLoss (BatchId, SchdBatchId, MachineName, LossReasonCode, FromTime, ToTime, LossMin,"
                + " Remarks, UserCode) VALUES ((SELECT BatchId FROM Batch WHERE BatchId = :pIntBatchId#), :pIntSchdBatchId#,"
                + " COALESCE(NULLIF(:pStrMachineCode, ''), (SELECT MachineName FROM Batch WHERE BatchId = :pIntBatchId#),"
                + " (SELECT MachineName FROM Schedule WHERE SchdBatchId = :pIntSchdBatchId#)), :pStrLossReasonCode,"
                + " :pDtmFromTime!, :pDtmToTime!, :pIntLossMin#, :pStrRemarks, :pStrUserCode)", p);
        return ok("Loss Saved Successfully", List.of());
    }

    // ---- helpers ----

    private static Reply ok(String msg, List<Map<String, Object>> data) { return new Reply(true, msg, data); }

    private static Reply fail(String msg) { return new Reply(false, msg, List.of()); }

    private static Map<String, Object> first(String json) {
        List<Map<String, Object>> l = Json.rows(json);
        return l.isEmpty() ? Map.of() : l.get(0);
    }

    private static String num(Number n) {
        double d = n.doubleValue();
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** Replaces each :Name by a (typed) ? and binds its value from q. */
    private PreparedStatement prepare(String sql, P q, boolean keys) throws SQLException {
        List<Object> values = new ArrayList<>();
        Matcher m = NAMED.matcher(sql);
        StringBuilder plain = new StringBuilder();
        while (m.find()) {
            values.add(q.val(m.group(1), m.group(2)));
            m.appendReplacement(plain, CASTS.get(m.group(2)));
        }
        m.appendTail(plain);
        PreparedStatement ps = keys ? db.prepareStatement(plain.toString(), Statement.RETURN_GENERATED_KEYS)
                : db.prepareStatement(plain.toString());
        for (int k = 0; k < values.size(); k++) ps.setObject(k + 1, values.get(k));
        return ps;
    }

    private List<Map<String, Object>> rows(String sql, P q) throws SQLException {
        try (PreparedStatement ps = prepare(sql, q, false)) {
            return read(ps.executeQuery());
        }
    }

    private Object one(String sql, P q) throws SQLException {
        List<Map<String, Object>> r = rows(sql, q);
        return r.isEmpty() ? null : r.get(0).values().iterator().next();
    }

    private int exec(String sql, P q) throws SQLException {
        try (PreparedStatement ps = prepare(sql, q, false)) {
            return ps.executeUpdate();
        }
    }

    private int insert(String sql, P q) throws SQLException {
        try (PreparedStatement ps = prepare(sql, q, true)) {
            ps.executeUpdate();
            ResultSet k = ps.getGeneratedKeys();
            k.next();
            return k.getInt(1);
        }
    }

    /** Rows as column label -> value; TIMESTAMP as LocalDateTime, DATE as LocalDate, decimals as Double. */
    private static List<Map<String, Object>> read(ResultSet rs) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int c = 1; c <= md.getColumnCount(); c++) {
                int t = md.getColumnType(c);
                Object v = t == Types.TIMESTAMP ? rs.getObject(c, LocalDateTime.class)
                        : t == Types.DATE ? rs.getObject(c, LocalDate.class) : rs.getObject(c);
                m.put(md.getColumnLabel(c), v instanceof java.math.BigDecimal d ? d.doubleValue() : v);
            }
            out.add(m);
        }
        rs.close();
        return out;
    }

    /** One request's fields (or one JSON row) plus Now and Today. */
    @SuppressWarnings("serial")
    private static final class P extends HashMap<String, Object> {
        P(Map<String, ?> m) {
            super(m);
            put("Now", LocalDateTime.now().withNano(0));
            put("Today", LocalDate.now());
        }

        P with(Map<String, ?> more) {
            putAll(more);
            return this;
        }

        String s(String k) { return get(k) == null ? "" : get(k).toString().trim(); }

        /** The value of k: as sent (marker ""), a number (#), a date (@) or a time (!). */
        Object val(String k, String marker) {
            Object v = get(k);
            String t = s(k);
            if (marker.equals("#")) return v instanceof Number ? v : t.isEmpty() ? 0 : Double.valueOf(t);
            if (marker.isEmpty()) return v instanceof String ? t : v;
            if (t.isEmpty()) return null;
            Matcher x = TIME.matcher(t);
            if (!x.matches()) throw new IllegalArgumentException("Invalid date/time for " + k + ": " + t);
            LocalDateTime d = LocalDateTime.of(Integer.parseInt(x.group(3)), Integer.parseInt(x.group(2)),
                    Integer.parseInt(x.group(1)), x.group(4) == null ? 0 : Integer.parseInt(x.group(4)),
                    x.group(5) == null ? 0 : Integer.parseInt(x.group(5)), x.group(6) == null ? 0 : Integer.parseInt(x.group(6)));
            return marker.equals("@") ? d.toLocalDate() : d;
        }
    }
}
