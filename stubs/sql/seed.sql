-- Stand-in for the plant's web service (its seed data), used only by tests and the local demo.
-- Not part of the app. Dates are today's (CURRENT_DATE); times are relative to the load time.

INSERT INTO WorkStation VALUES ('PS-A', 'Press Shop A', 10), ('PS-B', 'Press Shop B', 10),
  ('RM-STR', 'Raw Material Stores', 20);

INSERT INTO Machine VALUES
  ('P200-01', 'PRESS-200T', 'PS-A', 1520.5), ('P200-02', 'PRESS-200T', 'PS-A', 2310.0),
  ('P100-01', 'PRESS-100T', 'PS-A', 1750.0),
  ('P400-01', 'PRESS-400T', 'PS-B', 3300.0), ('P250-01', 'PRESS-250T', 'PS-B', 4100.0),
  ('P250-02', 'PRESS-250T', 'PS-B', 5200.5);

INSERT INTO Item VALUES
  ('OP1001', 'PN-1001', 'Bracket LH', 'O', FALSE, 'PS-A'), ('OP1002', 'PN-1002', 'Bracket RH', 'O', FALSE, 'PS-A'),
  ('OP1003', 'PN-1003', 'Cross Member', 'O', FALSE, 'PS-B'), ('OP1004', 'PN-1004', 'Floor Panel', 'O', FALSE, 'PS-B'),
  ('RM2001', 'RM-2001', 'CRCA Sheet 2.0mm', 'I', TRUE, NULL), ('RM2002', 'RM-2002', 'HR Coil 3.0mm', 'I', TRUE, NULL),
  ('BL3001', 'BL-3001', 'Bracket Blank', 'I', FALSE, NULL);

INSERT INTO Stock VALUES
  ('PS-A', 'OP1001', 120, 60.0), ('PS-A', 'OP1002', 40, 20.0), ('PS-A', 'RM2001', 500, 1000.0),
  ('PS-A', 'BL3001', 300, 150.0), ('PS-B', 'OP1003', 80, 160.0), ('PS-B', 'OP1004', 25, 100.0),
  ('PS-B', 'RM2002', 400, 1600.0), ('PS-B', 'BL3001', 100, 50.0), ('RM-STR', 'RM2001', 5000, 10000.0);

INSERT INTO ItemOperation VALUES
  ('OP1001', 'BLANKING', 'RM2001', 0.5, DATE '2024-01-01'), ('OP1001', 'PIERCING', 'BL3001', 1, DATE '2024-01-01'),
  ('OP1002', 'BLANKING', 'RM2001', 0.5, DATE '2024-01-01'), ('OP1003', 'FORMING', 'RM2002', 2, DATE '2024-01-01'),
  ('OP1004', 'DRAWING', 'RM2002', 3, DATE '2024-01-01'), ('OP1004', 'TRIMMING', 'BL3001', 1, DATE '2024-01-01');

-- 1-3 planned ('01'); 4-7 already taken by the seeded batches 1-4.
INSERT INTO Schedule (SchdBatchId, SchdBatchNo, SchdDate, StoreCode, OPItemCode, Operation, MachineName, SchdQty,
  NoOfStrokes, InputItemCode, InputStockFromStore, ToolCode, Status) VALUES
  (1, 'SCH-0001', CURRENT_DATE, 'PS-A', 'OP1001', 'BLANKING', 'P200-01', 500, 500, 'RM2001', 'PS-A', 'T-1001', '01'),
  (2, 'SCH-0002', CURRENT_DATE, 'PS-A', 'OP1002', 'BLANKING', 'P100-01', 300, 600, 'RM2001', 'PS-A', 'T-1002', '01'),
  (3, 'SCH-0003', CURRENT_DATE, 'PS-B', 'OP1003', 'FORMING', 'P400-01', 200, 400, 'RM2002', 'PS-B', 'T-1003', '01'),
  (4, 'SCH-0004', CURRENT_DATE, 'PS-A', 'OP1001', 'PIERCING', 'P200-02', 400, 400, 'BL3001', 'PS-A', 'T-1004', '02'),
  (5, 'SCH-0005', CURRENT_DATE, 'PS-B', 'OP1004', 'DRAWING', 'P250-01', 250, 500, 'RM2002', 'PS-B', 'T-1005', '02'),
  (6, 'SCH-0006', CURRENT_DATE, 'PS-B', 'OP1004', 'TRIMMING', 'P250-02', 600, 600, 'BL3001', 'PS-B', 'T-1006', '02'),
  (7, 'SCH-0007', CURRENT_DATE, 'PS-A', 'OP1002', 'BLANKING', 'P100-01', 300, 600, 'RM2001', 'PS-A', 'T-1002', '02');

INSERT INTO Employee VALUES
  ('E1001', 'pass123', 'Ravi Kumar', 4, 'Press Shop', 3, 'Supervisor', 'ravi.kumar@mepl.example', '9800000001',
   '9900000001', 'Vikram Rao',
   'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOQz98CAAHzAUMBh4NgAAAAAElFTkSuQmCC', 'MEPL1'),
  ('E1002', 'pass123', 'Suresh Patil', 4, 'Press Shop', 7, 'Die Setter', 'suresh.patil@mepl.example', '9800000002',
   '9900000002', 'Ravi Kumar', '', 'MEPL1'),
  ('E1003', 'pass123', 'Anil Deshmukh', 4, 'Press Shop', 7, 'Die Setter', 'anil.deshmukh@mepl.example', '9800000003',
   '9900000003', 'Ravi Kumar', '', 'MEPL1'),
  ('E1004', 'pass123', 'Mahesh Jadhav', 4, 'Press Shop', 7, 'Die Setter', 'mahesh.jadhav@mepl.example', '9800000004',
   '9900000004', 'Ravi Kumar', '', 'MEPL1'),
  ('E2001', 'pass456', 'Priya Shah', 4, 'Press Shop', 5, 'Operator', 'priya.shah@mepl.example', '9800000005',
   '9900000005', 'Ravi Kumar', '', 'MEPL2');

-- E1002 and E1003 are present today; E1004 was present only yesterday.
INSERT INTO Attendance VALUES ('E1002', CURRENT_DATE), ('E1003', CURRENT_DATE), ('E1004', CURRENT_DATE - 1);

INSERT INTO LossReason VALUES ('L01', 'Power Failure'), ('L02', 'Die Breakdown'), ('L03', 'Material Shortage'),
  ('L04', 'Machine Breakdown'), ('L05', 'Operator Not Available');

INSERT INTO RejectionReason VALUES ('R01', 'Burr'), ('R02', 'Crack'), ('R03', 'Dent'), ('R04', 'Dimension Out');

-- Batch 1: under preparation. 2: preparation complete. 3: running (started 30 min ago). 4: completed.
INSERT INTO Batch (BatchId, BatchNo, BatchDate, SchdBatchId, StoreCode, OPItemCode, OPRefItemCode, OprCode, MFCode,
  MachineName, IsNewSetup, SchdQty, NoOfOpr, IPItemCode, InputQtyRecd, InputRecdOn, ToolCode, PrepStartTime,
  ElecStartReading, Status, UserCode, DeviceID, CreatedOn, DieSetterCode, ToolRemovalTime, ToolSettingStartTime,
  ToolSettingEndTime, PrepEndTime, MachineCondition, ToolCondition, NoOfTrialStrokes, NoOfTrialParts,
  NoOfTrialAccptPart, NoOfTrialBlanks, NoOfTrialBlanksRej, PrepStatus, BatchStartTime, BatchEndTime, ElecEndReading,
  ToolUnloadStartTime, ToolUnloadEndTime, ToolReceivedTime, BatchEndRemarks) VALUES
  (1, '1', CURRENT_DATE, 4, 'PS-A', 'OP1001', 'PN-1001', 'PIERCING', 'PRESS-200T', 'P200-02', 'true', 400, 400,
   'BL3001', 50, LOCALTIMESTAMP(0) - INTERVAL '60' MINUTE, 'T-1004', LOCALTIMESTAMP(0) - INTERVAL '60' MINUTE,
   2310.0, '02', 'E1001', 'seed', LOCALTIMESTAMP(0) - INTERVAL '60' MINUTE, 'E1002',
   LOCALTIMESTAMP(0) - INTERVAL '55' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '50' MINUTE,
   LOCALTIMESTAMP(0) - INTERVAL '40' MINUTE, NULL, '', '', 0, 0, 0, 0, 0, '', NULL, NULL, 0, NULL, NULL, NULL, ''),
  (2, '1', CURRENT_DATE, 5, 'PS-B', 'OP1004', 'PN-1004', 'DRAWING', 'PRESS-250T', 'P250-01', 'false', 250, 500,
   'RM2002', 300, LOCALTIMESTAMP(0) - INTERVAL '120' MINUTE, 'T-1005', LOCALTIMESTAMP(0) - INTERVAL '120' MINUTE,
   4100.0, '02', 'E1001', 'seed', LOCALTIMESTAMP(0) - INTERVAL '120' MINUTE, 'E1003',
   LOCALTIMESTAMP(0) - INTERVAL '115' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '110' MINUTE,
   LOCALTIMESTAMP(0) - INTERVAL '90' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '60' MINUTE, 'O', 'O', 10, 5, 4, 6, 1, 'S',
   NULL, NULL, 0, NULL, NULL, NULL, ''),
  (3, '2', CURRENT_DATE, 6, 'PS-B', 'OP1004', 'PN-1004', 'TRIMMING', 'PRESS-250T', 'P250-02', 'false', 600, 600,
   'BL3001', 600, LOCALTIMESTAMP(0) - INTERVAL '180' MINUTE, 'T-1006', LOCALTIMESTAMP(0) - INTERVAL '180' MINUTE,
   5200.5, '03', 'E1001', 'seed', LOCALTIMESTAMP(0) - INTERVAL '180' MINUTE, 'E1003',
   LOCALTIMESTAMP(0) - INTERVAL '175' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '170' MINUTE,
   LOCALTIMESTAMP(0) - INTERVAL '150' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '120' MINUTE, 'O', 'O', 6, 6, 6, 6, 0, 'S',
   LOCALTIMESTAMP(0) - INTERVAL '30' MINUTE, NULL, 0, NULL, NULL, NULL, ''),
  (4, '1', CURRENT_DATE, 7, 'PS-A', 'OP1002', 'PN-1002', 'BLANKING', 'PRESS-100T', 'P100-01', 'false', 300, 600,
   'RM2001', 150, LOCALTIMESTAMP(0) - INTERVAL '360' MINUTE, 'T-1002', LOCALTIMESTAMP(0) - INTERVAL '360' MINUTE,
   1800.0, '05', 'E1001', 'seed', LOCALTIMESTAMP(0) - INTERVAL '360' MINUTE, 'E1002',
   LOCALTIMESTAMP(0) - INTERVAL '355' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '350' MINUTE,
   LOCALTIMESTAMP(0) - INTERVAL '330' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '300' MINUTE, 'O', 'O', 4, 2, 2, 2, 0, 'S',
   LOCALTIMESTAMP(0) - INTERVAL '240' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '60' MINUTE, 1890.0,
   LOCALTIMESTAMP(0) - INTERVAL '55' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '45' MINUTE,
   LOCALTIMESTAMP(0) - INTERVAL '30' MINUTE, 'Completed as planned');

INSERT INTO HourProduction (BatchId, HourProdTime, SchdBatchId, OPItemCode, IPItemCode, PlannedQty, AchievedQty,
  RejectionQty, AddnlInputQty, InputRejQty, NoOfStrokes, UserCode, DeviceId, CreatedOn) VALUES
  (4, DATE_TRUNC('HOUR', LOCALTIMESTAMP(0) - INTERVAL '240' MINUTE), 7, 'OP1002', 'RM2001', 100, 100, 2, 0, 0, 200,
   'E1001', 'seed', LOCALTIMESTAMP(0)),
  (4, DATE_TRUNC('HOUR', LOCALTIMESTAMP(0) - INTERVAL '180' MINUTE), 7, 'OP1002', 'RM2001', 100, 95, 3, 0, 0, 190,
   'E1001', 'seed', LOCALTIMESTAMP(0)),
  (4, DATE_TRUNC('HOUR', LOCALTIMESTAMP(0) - INTERVAL '120' MINUTE), 7, 'OP1002', 'RM2001', 100, 100, 0, 0, 0, 200,
   'E1001', 'seed', LOCALTIMESTAMP(0));

INSERT INTO BatchLoss (LossId, BatchId, MachineName, LossReasonCode, FromTime, ToTime, LossMin, Remarks, UserCode) VALUES
  (1, 3, 'P250-02', 'L01', LOCALTIMESTAMP(0) - INTERVAL '25' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '15' MINUTE, 10,
   'Grid trip', 'E1001'),
  (2, 4, 'P100-01', 'L02', LOCALTIMESTAMP(0) - INTERVAL '180' MINUTE, LOCALTIMESTAMP(0) - INTERVAL '160' MINUTE, 20,
   'Punch changed', 'E1001');

-- Boxes issued to the press shop (site MEPL1 = SiteId 1, MEPL2 = 2). BX00006 already went to batch 1.
INSERT INTO Box VALUES ('BX00001', 5001, 1, 'MEPL1', 120, NULL, NULL), ('BX00002', 5002, 1, 'MEPL1', 80, NULL, NULL),
  ('BX00003', 5003, 1, 'MEPL1', 200, NULL, NULL), ('BX00004', 5004, 1, 'MEPL1', 150, NULL, NULL),
  ('BX00005', 5005, 2, 'MEPL2', 100, NULL, NULL),
  ('BX00006', 5006, 1, 'MEPL1', 50, 1, LOCALTIMESTAMP(0) - INTERVAL '60' MINUTE);
