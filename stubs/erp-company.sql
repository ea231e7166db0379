-- Stand-in for the ERP's company list (SIRKET.FDB): only what the app's SQL names.
CREATE TABLE SIRKET (
    SIRKETKODU VARCHAR(10) NOT NULL,
    TICARI_UNVANI VARCHAR(200)
);
INSERT INTO SIRKET VALUES ('001', 'Pridafen Demo Gıda Ticaret Ltd. Şti.');
COMMIT;
